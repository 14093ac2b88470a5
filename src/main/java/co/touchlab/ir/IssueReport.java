/*
 * Value object for one issue report: app identity, report id and time, user description, exception
 * trace and hash, log text, locale, build details, device id and name/value params.
 * IssueReporter's prepareIssueReport fills it, and shipIt writes its toJson output into the report
 * folder. The String constructor reads the same keys back. toJson assembles the JSON by hand,
 * passing only the free-text fields and params through sanitize.
 */
package co.touchlab.ir;

import co.touchlab.ir.util.InternalLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an IssueReport. Issue Reports are used to send data about the app and issue occured to the IR server
 * for processing. 
 *  
 */
public class IssueReport implements Serializable {
    public String packageName;
    public int version = 0;
    /**
     * Serialized as epoch milliseconds and rebuilt into a Date when parsed.
     */
    public Date reportTime;
    public String reportId;
    public String description;
    
    public String stackTrace;
    public String stackHash;
    
    public String logTrace;
    
    public String language;
    public String timeZone;
    
    /**
     * Starts as an empty list rather than null, so addIssueParam can append without a check.
     */
    public ArrayList<IssueParam> issueParams = new ArrayList<IssueParam>();
    
    public String buildProduct;
    public String buildManu;
    public String buildVersion;
    public int buildSdk = 0;
    
    public String deviceId;

    public IssueReport()
    {
    }
    
    /**
     * Reads each known key only when it is present and non-null, keeping defaults otherwise. A
     * JSONException stops parsing at that key and keeps the fields already set. getInt and getLong
     * also accept the quoted numbers toJson writes, since org.json converts numeric strings.
     */
    public IssueReport(String buffer)
    {
        InternalLog.log("IssueReportJSONVO:"+buffer);
        try
        {
            JSONObject json = new JSONObject(buffer);
            if (!json.isNull("packageName")) { this.packageName = json.getString("packageName"); }
            if (!json.isNull("version")) { this.version = json.getInt("version"); }
            if (!json.isNull("reportId")) { this.reportId = json.getString("reportId"); }
            if (!json.isNull("reportTime")) { 
                long t = json.getLong("reportTime");
                this.reportTime = new Date(t);
            }
            if (!json.isNull("description")) { this.description = json.getString("description"); }
            
            if (!json.isNull("stackTrace")) { this.stackTrace = json.getString("stackTrace"); }
            if (!json.isNull("stackHash")) { this.stackHash = json.getString("stackHash"); }
            
            if (!json.isNull("logTrace")) { this.logTrace = json.getString("logTrace"); }
            
            if (!json.isNull("language")) { this.language = json.getString("language"); }
            if (!json.isNull("timeZone")) { this.timeZone = json.getString("timeZone"); }
            
            if (!json.isNull("buildProduct")) { this.buildProduct = json.getString("buildProduct"); }
            if (!json.isNull("buildManu")) { this.buildManu = json.getString("buildManu"); }
            if (!json.isNull("buildVersion")) { this.buildVersion = json.getString("buildVersion"); }
            if (!json.isNull("buildSdk")) { this.buildSdk = json.getInt("buildSdk"); }
            
            if (!json.isNull("deviceId")) { this.deviceId = json.getString("deviceId"); }
            
            // Each entry needs both a name and a value string. A missing one throws, which ends
            // parsing but keeps the params added so far.
            if (!json.isNull("issueParams"))
            {
                JSONArray params = json.getJSONArray("issueParams");
                for (int index = 0; index < params.length(); index++)
                {
                    JSONObject param = params.getJSONObject(index);
                    this.addIssueParam(param.getString("name"),param.getString("value"));
                }                
            }
            
        }
        catch (JSONException e)
        {
            InternalLog.logException("IssueReportJSONVO:EXCEP:"+e.getMessage(),e);
        }
    }
    
    /**
     * Text fields are omitted when null or blank, and numbers when 0. The description, stackTrace,
     * logTrace and issue params go through sanitize.
     */
    public String toJson() {
        String qu = "\"";
        String co = ":";
        String cm = ",";
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        
        if (!isEmpty(packageName)) { 
            sb.append(qu+"packageName"+qu+co+qu+packageName+qu+cm);
        }
        // Numbers are written as quoted strings, so version 12 becomes "version":"12".
        if (version!=0) { 
            sb.append(qu+"version"+qu+co+qu+version+qu+cm);
        }
        if (!isEmpty(reportId)) { 
            sb.append(qu+"reportId"+qu+co+qu+reportId+qu+cm);
        }
        if (reportTime!=null) { 
            sb.append(qu+"reportTime"+qu+co+qu+reportTime.getTime()+qu+cm);
        }
        if (!isEmpty(description)) { 
            sb.append(qu+"description"+qu+co+qu+sanitize(description)+qu+cm);
        }
        
        
        if (!isEmpty(stackTrace)) { 
            // Stack traces span many lines and may quote paths, so these characters are turned
            // into JSON escapes to keep the value one string literal.
            sb.append(qu+"stackTrace"+qu+co+qu+sanitize(stackTrace)+qu+cm);
        }
        if (!isEmpty(stackHash)) { 
            sb.append(qu+"stackHash"+qu+co+qu+stackHash+qu+cm);
        }
        
        if (!isEmpty(logTrace)) { 
          sb.append(qu+"logTrace"+qu+co+qu+sanitize(logTrace)+qu+cm);
        }
        if (!isEmpty(language)) { 
          sb.append(qu+"language"+qu+co+qu+language+qu+cm);
        }
        if (!isEmpty(timeZone)) { 
          sb.append(qu+"timeZone"+qu+co+qu+timeZone+qu+cm);
        }
    
       // Each param object is followed by a comma, and the last one is removed before the array
       // closes. The array itself then ends with a comma like the other fields.
       if (issueParams!=null && issueParams.size()>0)
       {
           sb.append("\"issueParams\":[");
           for (IssueParam param : issueParams) 
           {
               sb.append("{");
               sb.append(qu+"name"+qu+co+qu+sanitize(param.getName())+qu+cm);
               sb.append(qu+"value"+qu+co+qu+sanitize(param.getValue())+qu);
               sb.append("},");
           }
           sb.deleteCharAt(sb.length() - 1);//remove last comma
           sb.append("],");           
       }
       
       if (!isEmpty(buildProduct)) { 
           sb.append(qu+"buildProduct"+qu+co+qu+buildProduct+qu+cm);
       }
       if (!isEmpty(buildManu)) { 
           sb.append(qu+"buildManu"+qu+co+qu+buildManu+qu+cm);
       }
       if (!isEmpty(buildVersion)) { 
           sb.append(qu+"buildVersion"+qu+co+qu+buildVersion+qu+cm);
       }
       if (buildSdk!=0) { 
           sb.append(qu+"buildSdk"+qu+co+qu+buildSdk+qu+cm);
       }
       
       if (!isEmpty(deviceId)) { 
           sb.append(qu+"deviceId"+qu+co+qu+deviceId+qu+cm);
       }
              
        // Drops the trailing comma left by the last field written. If no field was written, the
        // last character is { and is kept, giving {}.
        if (sb.charAt(sb.length() - 1) == ',')
            sb.deleteCharAt(sb.length() - 1);//remove last comma
        sb.append("}");
        return sb.toString();            
    }
    
    /**
     * Blank means null or nothing but whitespace after trim, so a value of only spaces is left out
     * of the JSON.
     */
    public static boolean isEmpty(String v)
    {
        if ( v == null )
            return true;
        
        if ( v.trim().length() == 0 )
            return true;

        return false;
    }
    
    public void addIssueParam(String name, String value)
    {
        this.issueParams.add(new IssueParam(name,value));
    }
    
    /**
     * Escapes backslash, double quote and the control characters \b, \t, \n, \f and \r so the text
     * fits inside a JSON string literal. For example, a line break followed by a quote becomes the
     * four characters \n\". Null or blank input is returned as it is.
     */
    public String sanitize(String input)
    {
        StringBuilder sb = new StringBuilder();
        if (isEmpty(input))
            return input;
    
        for (char c : input.toCharArray())
        {
            if (c=='\b')
                sb.append("\\b");
            else if (c=='\t')
                sb.append("\\t");
            else if (c=='\n')
                sb.append("\\n");
            else if (c=='\f')
                sb.append("\\f");
            else if (c=='\r')
                sb.append("\\r");
            else if (c=='"' || c=='\\')
                sb.append('\\').append(c);
            else
                sb.append(c);
        }
        
        return sb.toString();
    }
}
