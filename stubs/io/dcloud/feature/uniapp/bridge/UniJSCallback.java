package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's callback: hands a result back to the JS caller.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
