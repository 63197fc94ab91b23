/*
 * Holds an error level or code together with its message text.
 */
package quabedex.base;

final class ErrorResult
{
    public int code;
    public String message;

    ErrorResult(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

}
