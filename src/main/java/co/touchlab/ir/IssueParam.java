package co.touchlab.ir;

import java.io.Serializable;

/**
 * A name/value pair sent up to the server with a status check or an issue report.
 */
public class IssueParam implements Serializable {
    private String name;
    private String value;

    public IssueParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
