/*
 * Holds an app status made of a mode, an APK download id and version, and a version status. It is
 * parsed from a JSON string and can be written back to JSON. Absent or null keys keep their
 * defaults, and malformed JSON is logged rather than thrown.
 */
package co.touchlab.ir;

import co.touchlab.ir.util.InternalLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStatusCheckResponse {

    public enum Mode {
        None,
        Active,
        Hold
    }

    public enum VersionStatus {
        Internal,
        Alpha,
        Beta,
        PublicBeta,
        Production
    }

    public Mode mode;
    public String apkDownloadId;
    public int apkDownloadVersion = 0;
    public VersionStatus versionStatus;


    public AppStatusCheckResponse()
    {
    }
    
    /**
     * Fields are read in order, so a JSONException part way through keeps those already set. An
     * unknown mode or versionStatus name makes valueOf throw IllegalArgumentException, which this
     * catch does not handle.
     */
    public AppStatusCheckResponse(String buffer)
    {
        InternalLog.log("AppStatusCheckReturnJSONVO:"+buffer);
        try
        {
            JSONObject json = new JSONObject(buffer);
            if (!json.isNull("mode")) { this.mode = Mode.valueOf(json.getString("mode")); }
            if (!json.isNull("apkDownloadId")) { this.apkDownloadId = json.getString("apkDownloadId"); }
            if (!json.isNull("apkDownloadVersion")) { this.apkDownloadVersion = json.getInt("apkDownloadVersion"); }
            if (!json.isNull("versionStatus")) { this.versionStatus = VersionStatus.valueOf(json.getString("versionStatus")); }            
        }
        catch (JSONException e)
        {
            InternalLog.logException("AppStatusCheckReturnJSONVO:EXCEP:"+e.getMessage(),e);
        }
    }
    
    /**
     * Omits null enums, a blank download id and a zero version. The version is written quoted, so
     * 3 becomes "apkDownloadVersion":"3", and an object with nothing set gives {}.
     */
    public String toJson() {
        String qu = "\"";
        String co = ":";
        String cm = ",";
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        
        if (mode!=null) { 
            sb.append(qu+"mode"+qu+co+qu+mode.name()+qu+cm);
        }
        if (!isEmpty(apkDownloadId)) { 
            sb.append(qu+"apkDownloadId"+qu+co+qu+apkDownloadId+qu+cm);
        }
        if (apkDownloadVersion!=0) { 
            sb.append(qu+"apkDownloadVersion"+qu+co+qu+apkDownloadVersion+qu+cm);
        }
        if (versionStatus != null) { 
          sb.append(qu+"versionStatus"+qu+co+qu+versionStatus.name()+qu+cm);
        }
        
        // Every appended field ends with a comma, so the last one is dropped. When no field was
        // written, the last character is the opening brace and is kept.
        if (sb.charAt(sb.length() - 1) == ',')
            sb.deleteCharAt(sb.length() - 1);//remove last comma
        sb.append("}");
        return sb.toString();
    }
    
    public static boolean isEmpty(String v)
    {
        if ( v == null )
            return true;
        
        if ( v.trim().length() == 0 )
            return true;

        return false;
    }
}
