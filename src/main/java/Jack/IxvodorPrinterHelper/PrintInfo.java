package Jack.IxvodorPrinterHelper;

import java.util.List;

/**
 * One label to print, as Print reads it: its type, title, the code it carries and its text lines.
 */
public class PrintInfo {
    private String type;
    private String title;
    private String code;
    private List<String> textlist;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<String> getTextlist() {
        return textlist;
    }

    public void setTextlist(List<String> textlist) {
        this.textlist = textlist;
    }
}
