/*
 * Checked base exception whose subclasses must each supply their own message.
 */
package app.client;

public abstract class ClientException extends Throwable {
    @Override
    public abstract String getMessage();
}
