/*
 * Holds the single success flag of a report response, parsed from a JSON string and written back.
 * A missing, null or non-boolean success leaves the flag false, and parse errors are logged.
 */
package co.touchlab.ir;

import co.touchlab.ir.util.InternalLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the response send from the IR server when an IssueReport is created.
 *
 */
public class IssueReportResponse {
    public boolean success = false;

    
    public IssueReportResponse()
    {
    }
    
    public IssueReportResponse(String buffer)
    {
        InternalLog.log("IssueReportResponseJSONVO:"+buffer);
        try
        {
            JSONObject json = new JSONObject(buffer);
            if (!json.isNull("success")) { this.success = json.getBoolean("success"); }
        }
        catch (JSONException e)
        {
            InternalLog.logException("IssueReportResponseJSONVO:EXCEP:"+e.getMessage(),e);
        }
    }
    
    /**
     * The flag is written quoted, as in {"success":"true"}. org.json's getBoolean accepts the
     * strings true and false, so the String constructor can read the output back.
     */
    public String toJson() {
        String qu = "\"";
        String co = ":";
        String cm = ",";
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        
        sb.append(qu+"success"+qu+co+qu+success+qu);
                    
        sb.append("}");
        return sb.toString();            
    }
}
