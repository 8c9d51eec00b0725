/*
 * Keeps a static, lazily built list of fourteen named font sizes ordered largest first, and a
 * shared cursor into it that starts on the 3.7 entry. Every read goes through getCurrFont, which
 * clamps the cursor into range and stores the clamped value, so stepping past either end sticks at
 * the first or last entry. nextFontName moves toward larger sizes and prevFontName toward smaller
 * ones.
 */
package com.dravitor.dtprinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FontManager {
    
    private static List<KeyValue<String, Double>> _fontList;
    private static int _currIndex = 8;
    
    public static List<KeyValue<String, Double>> getFontList() {
        // Built on the first call; the same list object is returned afterwards, so a caller's
        // changes to it affect every later lookup.
        if (_fontList==null) {
            _fontList = new ArrayList<KeyValue<String, Double>>();
            _fontList.add(new KeyValue<String, Double>("一号", 9.17D));
            _fontList.add(new KeyValue<String, Double>("小一", 8.47D));
            _fontList.add(new KeyValue<String, Double>("二号", 7.76D));
            _fontList.add(new KeyValue<String, Double>("小二", 6.35D));
            _fontList.add(new KeyValue<String, Double>("三号", 5.64D));
            _fontList.add(new KeyValue<String, Double>("小三", 5.29D));
            _fontList.add(new KeyValue<String, Double>("四号", 4.94D));
            _fontList.add(new KeyValue<String, Double>("小四", 4.23D));
            _fontList.add(new KeyValue<String, Double>("五号", 3.7D));
            _fontList.add(new KeyValue<String, Double>("小五", 3.18D));
            _fontList.add(new KeyValue<String, Double>("六号", 2.56D));
            _fontList.add(new KeyValue<String, Double>("小六", 2.29D));
            _fontList.add(new KeyValue<String, Double>("七号", 1.94D));
            _fontList.add(new KeyValue<String, Double>("八号", 1.76D));
        }
        return _fontList;
    }
   
    
    
    public static KeyValue<String, Double> getCurrFont() {
        List<KeyValue<String, Double>> list = getFontList();
        // From the last entry, prevFontName moves to 14, is reset to 13 and keeps returning the
        // smallest size.
        if (_currIndex>=list.size()) _currIndex=list.size()-1;
        if (_currIndex<0) _currIndex=0;
        return list.get(_currIndex);
    }
    
    public static String getCurrFontName() {
        return getCurrFont().getKey();
    }
    
    public static double getCurrFontSize() {
        return getCurrFont().getValue();
    }
    
    public static String nextFontName() {
        // Lower index means larger size here: from 8 (3.7) it goes to 7 (4.23).
        _currIndex--;
        return getCurrFontName();
    }
    
    public static String prevFontName() {
        _currIndex++;
        return getCurrFontName();
    }
    
    /**
     * Mutable pair used for the font list; the one-argument constructor leaves the value null, and
     * setValue returns the value just stored.
     */
    public static class KeyValue<K,V> implements Map.Entry<K,V> {
        
        private K key;
        private V value;
        
        public KeyValue(K k) {
            this.key = k;
        }
        
        public KeyValue(K k, V v) {
            this.key = k;
            this.value = v;
        }
        
        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V object) {
            this.value = object;
            return object;
        }
        
    }

}
