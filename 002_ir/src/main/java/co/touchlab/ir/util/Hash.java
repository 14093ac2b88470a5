package co.touchlab.ir.util;

/**
 * Declares no fields or methods, so it adds no behaviour at all.
 */
public class Hash
{
}
