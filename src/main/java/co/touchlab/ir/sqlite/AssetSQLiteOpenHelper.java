/*
 * Declares an empty public class with no fields or behavior.
 */
package co.touchlab.ir.sqlite;

public class AssetSQLiteOpenHelper
{
}
