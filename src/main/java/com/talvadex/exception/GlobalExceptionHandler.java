/*
 * Converts exceptions thrown from controllers into ErrorResponse bodies. Spring picks the most
 * specific handler, so validation failures and ActaException never reach the catch-all Exception
 * handler. Validation failures answer 400 with a map from field to message. ActaException answers
 * HTTP 500 with its code and message, while the body status reads "204". Anything else answers 500
 * as a server error.
 */
package com.talvadex.exception;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {

	@ExceptionHandler(MethodArgumentNotValidException.class)
	public ResponseEntity<ErrorResponse> handleValidationExceptions(MethodArgumentNotValidException ex) {
		// Two errors on the same field are joined, and a missing default message counts as empty.
		Map<String, String> messages = ex.getBindingResult().getFieldErrors().stream()
				.collect(Collectors.toMap(FieldError::getField, e -> Objects.toString(e.getDefaultMessage(), ""), (a, b) -> a + ", " + b));
		// The full exception text goes into messages and the per-field map into collect.
		ErrorResponse errorResponse =new ErrorResponse(ex.getMessage(),"Validation Error","400",messages);
		return new ResponseEntity<>(errorResponse, HttpStatus.BAD_REQUEST);
	}
	@ExceptionHandler({ActaException.class })
	public ResponseEntity<ErrorResponse> handleActaExceptions(ActaException ex) {
		// The body's status text is "204" while the HTTP status is 500, so clients reading only
		// the body see 204.
		ErrorResponse errorResponse =new ErrorResponse(ex.getErrorMsg(),ex.getCodeError(),"204",null);
		return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
	}
	@ExceptionHandler(Exception.class)
	public ResponseEntity<ErrorResponse> handleAllExceptions(Exception ex) {
		// Catch-all for any exception not matched above, reported with the code "Server Error".
		ErrorResponse errorResponse =new ErrorResponse(ex.getMessage(),"Server Error","500",null);
		return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
	}
}
