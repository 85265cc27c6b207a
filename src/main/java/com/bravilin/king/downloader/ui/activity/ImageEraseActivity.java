/*
 * Shows an image in an ImageEraseEditor so the user can erase parts of it by brushing (mode 1) or
 * circling (mode 2), with undo, redo, reset, preview and save. onCreate builds the view models,
 * reads the image Uri from the "URI_EXTRA" extra, registers this activity as the click handler and
 * as the editor's EditListener, and hands the Uri to a layout listener. The editor's curStepIndex
 * and step list are the shared state. The prev, next and reset controls move that index, and
 * updateStepControls redraws the toolbar from it. Preview runs ProcessImageTask on the IO
 * dispatcher, and the isSaved flag decides whether leaving the screen needs a confirmation dialog.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.LiveData;

import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.entity.BaseResponse;
import com.bravilin.king.downloader.widget.ImageEraseEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import king.ActivityImageEraseBinding;
import king.AppComponent;
import king.BackPressCallback;
import king.BaseView;
import king.BitmapViewUtils;
import king.DiscardResetListener;
import king.DiscardSaveListener;
import king.EditListener;
import king.EraseStep;
import king.ExtractCallback;
import king.ExtractClipboardDialog;
import king.HintDialog;
import king.ImageEraseCompanion;
import king.ImageOpHandler;
import king.ImageOpRepository;
import king.ImageOpViewModel;
import king.DependencyInjector;
import king.EraseImageLayoutListener;
import king.LoginHintListener;
import king.EraseResultObserver;
import king.ProcessImageTask;
import king.ResetConfirmListener;
import king.SaveImageTask;
import king.SeekBarListener;
import king.StepList;
import king.ConsumeTouchListener;
import king.UserViewModel;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.Dispatchers;

public final class ImageEraseActivity extends AppCompatActivity implements EditListener, View.OnClickListener, BaseView {

    public static final ImageEraseCompanion Companion = new ImageEraseCompanion(null);
    public ImageOpViewModel imageOpViewModel;
    public UserViewModel userViewModel;
    public ActivityImageEraseBinding binding;
    /**
     * Mode 1 shows the brush-size seek bar and uses it for the magnifier size. Mode 2 shows the
     * circle hint and uses a fixed size of 4.
     */
    public int eraseMode = 1;
    /**
     * Cleared by updateStepControls on every step change. handleBackPress finishes without asking
     * only while this is true.
     */
    public boolean isSaved;


    /**
     * BaseView hook: the activity serves as its own context for the shared helpers.
     */
    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void showToast(String message) {
        BitmapViewUtils.showToast(this, message);
    }

    /**
     * The preview passes a null callback here and only shows the loading indicator.
     * onRequestFailed hides it again.
     */
    @Override
    public final void showDialog(String message, ExtractCallback callback) {
        BitmapViewUtils.showLoading(this, message, callback);
    }


    /**
     * curStep counts applied steps. steps[0, curStep) are applied and the rest can be redone.
     * Example: 3 steps, curStep 2, steps[1].image null: preview is shown, and save is shown only
     * if steps[0] has a result.
     */
    public final void updateStepControls(final int curStep, final ArrayList<EraseStep> steps) {
        // Any step change makes the current result unsaved, so back press asks again.
        isSaved = false;
        // latest applied step that carries a result
        EraseStep targetStep = null;
        // curStep must lie in 0..steps.size(), or subList throws. The walk runs backwards from the
        // newest applied step.
        List<EraseStep> doneSteps = steps.subList(0, curStep);
        ListIterator<EraseStep> iterator = doneSteps.listIterator(doneSteps.size());
        while (iterator.hasPrevious()) {
            EraseStep step = iterator.previous();
            if (step.image != null) {
                targetStep = step;
                break;
            }
        }
        int prevIndex = curStep - 1;
        // The last applied step, or null when curStep is 0, because index -1 fails the bounds
        // check.
        EraseStep prevStep = prevIndex >= 0 && prevIndex <= CollectionsKt.getLastIndex(steps) ? steps.get(prevIndex) : null;
        // Preview is offered only when the newest applied step has no result image yet. With
        // curStep 0 it stays hidden.
        boolean previewEnable = curStep > 0 && (prevStep != null ? prevStep.image : null) == null;

        BitmapViewUtils.setVisible(binding.tvIeSave, targetStep != null);
        BitmapViewUtils.setVisible(binding.vBottomDivide, previewEnable);
        BitmapViewUtils.setVisible(binding.ivPreview, previewEnable);
        BitmapViewUtils.setVisible(binding.tvPreview, previewEnable);

        // Undo and reset need at least one applied step. Redo needs an undone step, so with 3
        // steps and curStep 3 only the next icon is disabled.
        int prevIconRes = curStep > 0 ? R.mipmap.ic_prev_step_enable : R.mipmap.ic_prev_step_disable;
        binding.ivPrevStep.setImageResource(prevIconRes);

        int nextIconRes = curStep < steps.size() ? R.mipmap.ic_next_step_enable : R.mipmap.ic_next_step_disable;
        binding.ivNextStep.setImageResource(nextIconRes);

        int resetIconRes = curStep > 0 ? R.mipmap.ic_reset_enable : R.mipmap.ic_reset_disable;
        binding.ivReset.setImageResource(resetIconRes);

        binding.ivPrevStep.setEnabled(curStep > 0);
        binding.ivNextStep.setEnabled(curStep < steps.size());
        binding.ivReset.setEnabled(curStep > 0);
    }


    public final void updateEraseModeViews() {
        // INVISIBLE keeps the seek bar's space in the layout, so the controls don't shift between
        // modes. Any mode other than 1 or 2 shows neither control and dims both icons.
        binding.tvPaintSize.setVisibility(eraseMode == 1 ? View.VISIBLE : View.INVISIBLE);
        binding.sbPaintSize.setVisibility(eraseMode == 1 ? View.VISIBLE : View.INVISIBLE);
        BitmapViewUtils.setVisible(binding.tvCircleEraseHint, eraseMode == 2);
        int touchIconRes = eraseMode == 1 ? R.mipmap.img_touch_erase : R.mipmap.img_touch_erase_disable;
        binding.ivTouchErase.setImageResource(touchIconRes);

        int circleIconRes = eraseMode == 2 ? R.mipmap.img_circle_erase : R.mipmap.img_circle_erase_disable;
        binding.ivCircleErase.setImageResource(circleIconRes);
    }


    /**
     * A logged-in user goes through the permission request and then SaveImageTask. Otherwise a
     * hint dialog appears, and its LoginHintListener handles the answer.
     */
    public final void saveImage() {
        boolean isLogin = userViewModel.isLogin();
        if (isLogin) {
            BitmapViewUtils.requestPermission(new SaveImageTask(this), this);
        } else {
            HintDialog hintDialog = new HintDialog(this);
            hintDialog.setMessage(getString(R.string.ie_login_hint));
            hintDialog.listener = new LoginHintListener(this);
            hintDialog.show();
        }
    }


    @Override
    public void onClick(View v) {
        // Views are matched by identity against the binding's fields, so only views registered in
        // onCreate reach a branch.
        if (v == binding.ivBack) {
            handleBackPress();
        } else if (v == binding.tvIeSave) {
            saveImage();
        } else if (v == binding.ivPrevStep) {
            ImageEraseEditor editor = binding.imageEraseEditor;
            int index = editor.curStepIndex;
            // Undo moves the editor's index back by one, redraws the erase overlay and the image,
            // then refreshes the toolbar. The cast relies on onCreate having set this activity as
            // the editor's listener.
            if (index > 0) {
                index--;
                editor.curStepIndex = index;
                editor.eraseView.invalidate();
                editor.refreshImage();
                EditListener listener = editor.listener;
                if (listener != null) {
                    StepList steps = editor.steps;
                    ((ImageEraseActivity) listener).updateStepControls(editor.curStepIndex, steps);
                }
            }
        } else if (v == binding.ivNextStep) {
            ImageEraseEditor editor = binding.imageEraseEditor;
            StepList steps = editor.steps;
            // Redo is allowed only while undone steps remain past the index.
            if (editor.curStepIndex < steps.size()) {
                editor.curStepIndex++;
                editor.eraseView.invalidate();
                editor.refreshImage();
                EditListener listener = editor.listener;
                if (listener != null) {
                    ((ImageEraseActivity) listener).updateStepControls(editor.curStepIndex, steps);
                }
            }
        } else if (v == binding.ivReset) {
            // Reset does nothing when no step is applied, matching the disabled icon. Otherwise
            // ResetConfirmListener acts on the user's confirmation.
            if (binding.imageEraseEditor.curStepIndex <= 0) {
                return;
            }
            ExtractClipboardDialog dialog = new ExtractClipboardDialog(this);
            dialog.setTitle(getString(R.string.ie_reset_operate_dialog_content));
            dialog.setCancelText(getString(R.string.common_cancel));
            dialog.setConfirmText(getString(R.string.common_confirm));
            dialog.listener = new ResetConfirmListener(this);
            dialog.show();
        } else if (v == binding.ivTouchErase) {
            eraseMode = 1;
            binding.imageEraseEditor.setEraseMode(eraseMode);
            updateEraseModeViews();

            // The seek bar progress p maps to a magnifier size of p*0.9+10. The initial progress
            // of 50 gives 55, and 100 gives 100.
            float progress = binding.sbPaintSize.getProgress();
            float magnifierSize = (progress * 90f) / 100 + 10f;
            binding.imageEraseEditor.setMagnifierSize(magnifierSize);
        } else if (v == binding.ivCircleErase) {
            eraseMode = 2;
            binding.imageEraseEditor.setEraseMode(eraseMode);
            updateEraseModeViews();

            // Circle mode ignores the seek bar and always uses size 4.
            float diameter = 4f;
            binding.imageEraseEditor.setMagnifierSize(diameter);
        } else if (v == binding.ivPreview) {
            // The loading dialog goes up before the work starts. ProcessImageTask gets the current
            // image and the gesture mask and runs on the IO dispatcher in the activity's lifecycle
            // scope.
            showDialog(getString(R.string.common_loading), null);

            Bitmap bitmap = binding.imageEraseEditor.getCurImageBitmap();
            Bitmap maskBitmap = binding.imageEraseEditor.getGestureBitmap();
            BitmapViewUtils.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), new ProcessImageTask(bitmap, maskBitmap, this, null), 2);
        }
    }


    /**
     * Four outcomes. If an applied step carries an image and is unsaved, a discard/save dialog
     * appears. If it is saved, the activity finishes. If the applied steps have no image, a
     * discard confirmation appears. With no applied step, the activity finishes.
     */
    public final void handleBackPress() {
        ImageEraseEditor editor = binding.imageEraseEditor;
        boolean hasEdited = false;
        List<?> doneSteps = editor.steps.subList(0, editor.curStepIndex);
        ListIterator<?> iterator = doneSteps.listIterator(doneSteps.size());
        while (iterator.hasPrevious()) {
            if (((EraseStep) iterator.previous()).image != null) {
                hasEdited = true;
                break;
            }
        }
        if (hasEdited) {
            if (!isSaved) {
                ExtractClipboardDialog dialog = new ExtractClipboardDialog(this);
                dialog.setTitle(getString(R.string.common_file_not_save_title));
                dialog.setContent(getString(R.string.common_file_not_save_content_gallery));
                dialog.setCancelText(getString(R.string.common_discard));
                dialog.setConfirmText(getString(R.string.common_save));
                dialog.listener = new DiscardSaveListener(this);
                dialog.show();
            } else {
                finish();
            }
            return;
        }
        if (binding.imageEraseEditor.curStepIndex > 0) {
            ExtractClipboardDialog dialog = new ExtractClipboardDialog(this);
            dialog.setTitle(getString(R.string.common_file_not_save_title));
            dialog.setContent(getString(R.string.ie_discard_operate_dialog_content));
            dialog.setCancelText(getString(R.string.common_cancel));
            dialog.setConfirmText(getString(R.string.common_confirm));
            dialog.listener = new DiscardResetListener(this);
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * The loading indicator is hidden on every failure. Code 401 opens the token-expired dialog
     * with the user view model, and any other code shows the response's error.
     */
    public final void onRequestFailed(BaseResponse baseResponse) {
        BitmapViewUtils.hideLoading(this);
        if (baseResponse.getCode() == 401) {
            BitmapViewUtils.showTokenExpiredDialog(this, userViewModel);
        } else {
            BitmapViewUtils.showErrorResponse(this, baseResponse);
        }
    }

    public final void onNetworkRetry() {
        throw null;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // The view models are built from the injected component before super.onCreate.
        AppComponent component = (AppComponent) DependencyInjector.component();
        ImageOpRepository imageOpRepository = (ImageOpRepository) component.imageOpRepositoryProvider.get();
        imageOpViewModel = new ImageOpViewModel(imageOpRepository);
        userViewModel = (UserViewModel) component.userViewModelProvider.get();
        super.onCreate(savedInstanceState);

        Uri imageUri = getIntent().getParcelableExtra("URI_EXTRA");
        // Without a Uri the method returns before inflating, so no content, listeners or observers
        // are set up.
        if (imageUri == null) return;
        binding = ActivityImageEraseBinding.inflate(getLayoutInflater());
        setContentView(binding.root);

        binding.ivBack.setOnClickListener(this);
        binding.imageEraseEditor.setListener(this);
        updateEraseModeViews();
        // An empty list disables undo, redo and reset and hides save and preview until the editor
        // reports steps.
        updateStepControls(0, new ArrayList<>());
        binding.tvIeSave.setOnClickListener(this);
        binding.ivPrevStep.setOnClickListener(this);
        binding.ivNextStep.setOnClickListener(this);
        binding.ivReset.setOnClickListener(this);
        binding.ivTouchErase.setOnClickListener(this);
        binding.ivCircleErase.setOnClickListener(this);
        binding.vTouchArea.setOnTouchListener(new ConsumeTouchListener(this, 3));
        binding.ivPreview.setOnClickListener(this);
        binding.sbPaintSize.setOnSeekBarChangeListener(new SeekBarListener(this));
        // Setting progress after the listener is attached lets SeekBarListener see the starting
        // value of 50.
        binding.sbPaintSize.setProgress(50);

        // The Uri goes to a global layout listener, so handling of the image waits until the
        // editor has been laid out.
        binding.imageEraseEditor.getViewTreeObserver().addOnGlobalLayoutListener(new EraseImageLayoutListener(this, imageUri));

        // Results of image operations arrive through this LiveData and go to ImageOpHandler only
        // while the activity's lifecycle is active.
        LiveData liveData = imageOpViewModel.imageOpResult;
        ImageOpHandler handler = new ImageOpHandler(this);
        EraseResultObserver apiResponseObserver = new EraseResultObserver(handler);
        liveData.observe(this, apiResponseObserver);

        // System back presses go through BackPressCallback, which is tied to this activity's
        // lifecycle.
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
    }


}
