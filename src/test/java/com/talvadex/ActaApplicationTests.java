/*
 * Boots the full Spring context and checks two error paths: an id read request refused with a
 * licence error, and the global exception handler's conversion of bean-validation failures into an
 * ErrorResponse. The second test calls the handler bean directly with a hand-built
 * MethodArgumentNotValidException, so it needs no request.
 */
package com.talvadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talvadex.exception.ErrorResponse;
import com.talvadex.exception.GlobalExceptionHandler;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.MethodParameter;
import org.springframework.http.ResponseEntity;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;

@SpringBootTest
@AutoConfigureMockMvc
class ActaApplicationTests {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private GlobalExceptionHandler globalExceptionHandler;

    @Test
    void readWithoutLicenceIsRefused() throws Exception {
        // The three parameters are the document number and the birth and expiry dates as YYMMDD.
        // The test expects a 500 whose JSON error field is common_license_not_found.
        mockMvc.perform(get("/rest/id/read").param("documentNumber", "X").param("dateOfBirth", "900101").param("dateOfExpiry", "300101"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.error").value("common_license_not_found"));
    }

    @Test
    void validationErrorsAnswerAClientErrorWithEachFieldsMessages() throws Exception {
        // The target object is a plain Object because the handler only walks the field errors and
        // ignores the bound bean.
        BeanPropertyBindingResult errors = new BeanPropertyBindingResult(new Object(), "request");
        errors.addError(new FieldError("request", "dateOfBirth", "must not be blank"));
        // This is a second error on the same field. The handler is expected to join both messages
        // with ", " in the order they were added.
        errors.addError(new FieldError("request", "dateOfBirth", "must be YYMMDD"));
        // This FieldError has a null default message, and the test expects it to come out as an
        // empty string.
        errors.addError(new FieldError("request", "documentNumber", null, false, null, null, null));

        // MethodParameter needs a real method, so parameter 0 of String.valueOf(Object) serves as
        // an arbitrary existing parameter.
        MethodArgumentNotValidException invalid = new MethodArgumentNotValidException(
                new MethodParameter(String.class.getMethod("valueOf", Object.class), 0), errors);
        ResponseEntity<ErrorResponse> response = globalExceptionHandler.handleValidationExceptions(invalid);
        assertEquals(400, response.getStatusCode().value());
        // The body carries the status as the string "400", next to the numeric HTTP status checked
        // above.
        assertEquals("400", response.getBody().getStatus());
        assertEquals("must not be blank, must be YYMMDD", response.getBody().getCollect().get("dateOfBirth"));
        assertEquals("", response.getBody().getCollect().get("documentNumber"));
    }
}
