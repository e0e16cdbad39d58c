package net.rentarex;

/**
 * Hears a basic-data answer: the value asked for, or why there is none.
 */
public interface ConversionDataListener {
    void onSuccess(String data);

    void onFail(String error);
}
