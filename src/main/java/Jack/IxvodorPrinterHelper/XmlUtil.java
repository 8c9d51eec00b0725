package Jack.IxvodorPrinterHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the label markup the plug-in builds (Data/Print with LabelType, Code and Text) through
 * the extapi template parser, one PrintInfo per Print: type from LabelType, the first Code as the
 * code, the Text values in order. The markup has no title, so it stays null. A parse error gives
 * null, as the template parser does.
 */
public class XmlUtil {

    public static List<PrintInfo> getPrintInfos(String xml) {
        List<cn.com.ixvodor.extapi.template.PrintInfo> parsed = cn.com.ixvodor.extapi.template.XmlUtil.getPrintInfos(xml);
        if (parsed == null) {
            return null;
        }
        List<PrintInfo> list = new ArrayList<PrintInfo>();
        for (cn.com.ixvodor.extapi.template.PrintInfo p : parsed) {
            PrintInfo info = new PrintInfo();
            info.setType(p.getLabelType());
            info.setCode(p.getCode().isEmpty() ? null : p.getCode().get(0));
            info.setTextlist(p.getTextlist());
            list.add(info);
        }
        return list;
    }
}
