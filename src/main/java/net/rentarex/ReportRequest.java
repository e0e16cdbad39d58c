/*
 * Callback receiving a request outcome: body or message, plus a code.
 */
package net.rentarex;

public interface ReportRequest {

    void onSuccess(String response, int code);

    void onFailure(String message, int code);
}
