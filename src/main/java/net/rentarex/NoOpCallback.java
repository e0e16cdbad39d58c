/*
 * Callback that ignores both success and failure results; it only keeps the fetcher passed at
 * construction.
 */
package net.rentarex;

class NoOpCallback implements ReportRequest {

    final SdkDataFetcher fetcher;

    NoOpCallback(SdkDataFetcher _fetcher) {
        fetcher = _fetcher;
    }

    @Override
    public void onSuccess(String response, int code) {
        //do nothing
    }

    @Override
    public void onFailure(String message, int code) {
        //do nothing
    }

}
