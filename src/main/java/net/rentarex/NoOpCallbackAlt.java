/*
 * Callback that does nothing on success or failure and only stores the fetcher given.
 */
package net.rentarex;

class NoOpCallbackAlt implements ReportRequest {

    final SdkDataFetcher fetcher;

    NoOpCallbackAlt(SdkDataFetcher _fetcher) {
        fetcher = _fetcher;
    }

    @Override
    public void onSuccess(String result, int code) {

    }

    @Override
    public void onFailure(String message, int code) {

    }


}
