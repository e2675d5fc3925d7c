/*
 * Error type whose private constructor passes the given id and description to BaseError, with a
 * fixed 1.
 */
package unnamed;

public final class ErrorResponse extends BaseError {
    private ErrorResponse(String idErro, String descricao) {
        super(idErro, descricao, 1);
    }
}
