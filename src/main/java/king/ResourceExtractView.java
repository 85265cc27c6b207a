package king;

import android.content.Context;

import com.bravilin.king.downloader.entity.BaseResponse;

/**
 * What the extraction screens show. The single-link screen takes results through showResult and
 * handleResponseError, the multi-link screen through onExtracted and onError: each screen
 * overrides its own set, the others stay empty.
 */
public interface ResourceExtractView {
    Context getContext();

    void showToast(String message);

    default void showResult(ResourceResult result) {
    }

    default void onResultChanged(ResourceResult result) {
    }

    default void onEvent(ExtractEvent event) {
    }

    default void onExtracted(ExtractEvent event) {
    }

    default void dismissLoading() {
    }

    default void onBackRequested() {
    }

    default void showMessage(String message, ExtractCallback callback) {
    }

    default void showDialog(String message, ExtractCallback callback) {
    }

    default void handleResponseError(BaseResponse response) {
    }

    default void onError(BaseResponse response) {
    }
}
