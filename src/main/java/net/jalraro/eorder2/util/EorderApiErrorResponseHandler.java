/*
 * Turns a non-200 HTTP response from the API into a typed exception. The body is read as JSON, and
 * an "error" or "fatal_error" member is mapped into an ErrorMessageKeeper whose message, if
 * present, becomes the exception text. Status 401 yields UnauthorizedException and any other
 * non-200 status yields ServerException carrying the code. A body that cannot be read yields
 * ResponseReadingException, and one that cannot be parsed yields JSONParsingException. The
 * request, when given, is attached to each of these exceptions.
 */
package net.jalraro.eorder2.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;

import net.jalraro.eorder2.exception.JSONParsingException;
import net.jalraro.eorder2.exception.ResponseReadingException;
import net.jalraro.eorder2.exception.ServerException;
import net.jalraro.eorder2.exception.UnauthorizedException;
import net.jalraro.eorder2.onlinedata.ErrorMessageKeeper;
import net.jalraro.eorder2.onlinedata.FatalError;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Handles API errors, converts them to appropriate exceptions.
 */
public class EorderApiErrorResponseHandler {

    /**
     * Same handling, with no request attached to the thrown exceptions.
     */
    public static void handleEorderApiErrorResponse(HttpResponse response) throws JSONParsingException, UnauthorizedException, ServerException, ResponseReadingException {
        handleEorderApiErrorResponse(response, null);
    }

    public static void handleEorderApiErrorResponse(HttpResponse response, HttpRequest request) throws JSONParsingException, UnauthorizedException, ServerException, ResponseReadingException{

        final int statusCode = response.getStatusLine().getStatusCode();

        // Only exactly 200 counts as success; any other code, 201 or 204 included, goes on to end
        // in a throw.
        if(statusCode == 200){
            return;
        }

        InputStream inputStream = null;

        try{
            inputStream = OnlineUtils.getBodyDataFromResponse(response);
        }catch (ResponseReadingException e){
            e.setRequest(request);
            throw e;
        }

        ErrorMessageKeeper keeper = null;

        try {
            JsonNode rootNode = Utils.getObjectMapper().readTree(inputStream);

            // "error" is checked first, so when both keys exist the "fatal_error" member is
            // ignored; with neither key the keeper stays null.
            if(rootNode.has("error")){
                JsonNode errorNode = rootNode.get("error");

                keeper = Utils.getObjectMapper().readValue(errorNode.toString(), net.jalraro.eorder2.onlinedata.Error.class);

            }else if(rootNode.has("fatal_error")){
                JsonNode errorNode = rootNode.get("fatal_error");

                keeper = Utils.getObjectMapper().readValue(errorNode.toString(), FatalError.class);
            }
        } catch (IOException e) {
            e.printStackTrace();

            throw new JSONParsingException("Not able to parse EorderApiErrorResponse. statusCode: " + statusCode, request);
        }

        if(statusCode == HttpStatus.SC_UNAUTHORIZED){

            if(keeper == null || Utils.isStringEmpty(keeper.getMessage())){
                throw new UnauthorizedException(request);
            }else{
                throw new UnauthorizedException(keeper.getMessage(), request);
            }
        }

        // Without a usable message, the ServerException gets empty text but still carries the
        // status code: a 500 with body {} leaves keeper null and throws with message "" and code
        // 500.
        if(keeper == null || Utils.isStringEmpty(keeper.getMessage())){
            throw new ServerException("", statusCode, request);
        }else{
            throw new ServerException(keeper.getMessage(), statusCode, request);
        }
    }
}
