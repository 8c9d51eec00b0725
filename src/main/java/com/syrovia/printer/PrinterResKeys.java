package com.syrovia.printer;

import com.prilania.R;

/**
 * String resources that configure printer-name parsing (lists separated by ';' or '|').
 */
public final class PrinterResKeys {
    /** Names of old-protocol (LSPP) printers. */
    public static final int lsppNames = R.string.syrovia_lspp_names;
    /** Name prefix rules: "+X" or "X" allows prefix X, "-X" refuses it. */
    public static final int prefixRules = R.string.syrovia_prefix_rules;
}
