package co.touchlab.ir.util;

import android.content.Context;

import co.touchlab.ir.IssueParam;

import java.util.List;

/**
 * Handed in by the app to AppMonitorDefaultExceptionHandler: called on a crash for the params sent
 * with its report.
 */
public interface ExceptionCallBack
{
    List<IssueParam> exceptionTrigger(Context context);
}
