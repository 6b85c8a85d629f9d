/*
 * Wraps the library's MdgException and reports that exception's message as its own.
 */
package app.client;

public class MdgException extends ClientException {

    com.obnefen.mdglib.MdgException cause;

    public MdgException(com.obnefen.mdglib.MdgException e) {
        cause = e;
    }

    @Override
    public String getMessage() {
        return cause.getMessage();
    }

}
