/*
 * Serializable holder for a display name, an operation name and colon-joined key:value strings, so
 * lists of it can travel in Intent extras.
 */
package com.evroto.xiaohei.activity.reporter;

import java.io.Serializable;

public class ReportParameter implements Serializable {
    private static final long serialVersionUID = -1766992331569927008L;
    public String name;
    public String op;
    public String[] params;
    
    public ReportParameter(String name, String op, String[] params) {
        this.name = name;
        this.op = op;
        this.params = params;
    }
}
