/*
 * Shows a purchase screen for one order: it reads an FNOrderInfo from the fragment arguments,
 * hands it to a FayActPresenter, and renders a FayActViewConfig into a first-purchase bonus strip,
 * a cumulative event strip, a payment type list, prices and buttons. Button taps go to the
 * presenter. The presenter's results come back through the FayActView callbacks, which show
 * loading, report success or failure through FayDeckActivity, swap in a web fragment or open a
 * confirm dialog. The presenter and dialog fields are shared by all callbacks and are cleared on
 * detach, so later taps do nothing. The confirm dialog exists only after initView has run to its
 * end.
 */
package com.fensatec.sdk.overseas.fay.fayact;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.res.DensityUtil;
import com.fensatec.common.widget.LoadingDialog;
import com.fensatec.liboversea.R;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.sdk.overseas.fay.FayDeckActivity;
import com.fensatec.sdk.overseas.fay.FayDeckContract;
import com.fensatec.sdk.overseas.fay.fayact.adapter.FirstBonusAdapter;
import com.fensatec.sdk.overseas.fay.fayact.adapter.PTypeAdapter;
import com.fensatec.sdk.overseas.fay.fayact.adapter.TotalEventAdapter;
import com.fensatec.sdk.overseas.fay.fayweb.FayWebFragment;
import com.fensatec.sdk.overseas.utils.TimeUtil;

import java.io.Serializable;

public class FayActFragment extends Fragment implements FayDeckContract.FayActView {

    private View mLayout;
    /**
     * Null before onViewCreated and again after onDetach; every click listener checks it before
     * calling it.
     */
    private FayDeckContract.FayActPresenter mPresenter;

    private LoadingDialog loadingDialog;

    private static final long CLICK_INTERVAL = 2000; // 2 seconds
    /**
     * Time of the last accepted confirm tap. It starts at 0, so the first tap always passes the
     * interval check.
     */
    private long lastClickTime = 0;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fn_overseas_fragment_fay_act, container, false);
        return mLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) {return;}

        // The screen cannot work without an order. If the arguments are missing, the host activity
        // is finished instead of showing an empty screen.
        Bundle args = getArguments();
        if (args == null) {
            getActivity().finish();
            return;
        }

        Serializable orderInfo = args.getSerializable("orderInfo");
        // instanceof is also false for null, so a missing key and a wrong type both end the
        // activity.
        if (!(orderInfo instanceof FNOrderInfo)) {
            getActivity().finish();
            return;
        }

        loadingDialog = new LoadingDialog(getContext());

        // The presenter gets this view and the order. The view itself never changes the order.
        mPresenter = new FayActPresenter(this, (FNOrderInfo)orderInfo);
        mPresenter.onViewCreated();
    }

    @Override
    public void initView(FayDeckContract.FayActViewConfig config) {
        // Each section below decides its own visibility from the config, so a config with no data
        // leaves only the static layout.
        if (null == config) {return;}

        ConstraintLayout firstLayout = mLayout.findViewById(R.id.fay_act_cl_first);
        // The first-purchase section is shown only for a non-null, non-empty list. Its timer text
        // hides itself if the ttl is already zero or less.
        if (null != config.getFirstList() && config.getFirstList().length() != 0) {
            TextView tvFirstEventTime = mLayout.findViewById(R.id.fay_act_tv_first_event_time);
            countdownRefreshView(tvFirstEventTime, config.getFirstPayTtl(), true);

            RecyclerView rvFirstBonus = mLayout.findViewById(R.id.fay_act_rv_first);
            FirstBonusAdapter adapter = new FirstBonusAdapter(config.getFirstList());
            rvFirstBonus.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            rvFirstBonus.setAdapter(adapter);

            firstLayout.setVisibility(View.VISIBLE);
        } else {
            firstLayout.setVisibility(View.GONE);
        }

        // The event section follows the same rule as the first-purchase section: it is hidden when
        // the list is null or empty.
        if (null == config.getActList() || config.getActList().length() == 0) {
            mLayout.findViewById(R.id.fay_act_cl_total_event).setVisibility(View.GONE);
        } else {
            TextView tvTotalEventTime = mLayout.findViewById(R.id.fay_act_tv_total_event_time);
            countdownRefreshView(tvTotalEventTime, config.getActTtl(), true);

            RecyclerView rvTotalEvent = mLayout.findViewById(R.id.fay_act_rv_total_event);
            TotalEventAdapter adapter = new TotalEventAdapter(config.getActList(), config.getLocalCurrencyCode());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvTotalEvent.setLayoutManager(layoutManager);
            rvTotalEvent.setAdapter(adapter);
            // Scrolls the horizontal list so that the first unfinished event sits at the left
            // edge; offset 0 means no extra inset.
            int targetPosition = adapter.getFirstUnfinishedItemIndex();
            layoutManager.scrollToPositionWithOffset(targetPosition, 0);
        }

        TextView totalTipsView = mLayout.findViewById(R.id.fay_act_tv_total_tips);
        totalTipsView.setText(config.getTotalText());
        // The tips text is hidden when the total text is null or empty, so no blank line is left.
        totalTipsView.setVisibility(TextUtils.isEmpty(config.getTotalText()) ? View.GONE : View.VISIBLE);

        RecyclerView rvPayment = mLayout.findViewById(R.id.fay_act_rv_p_type);
        rvPayment.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        PTypeAdapter pTypeAdapter = new PTypeAdapter(
                config.getPayTypeList(),
                config.getFirstPayExtra(),
                config.getPerPayExtras());
        // Each setter returns the adapter, so the bonus settings and the fold listener are all set
        // before the adapter is attached to the list.
        pTypeAdapter.setBonusRatio(config.getBonusRatio())
                .setBonus(config.getBonusText(), config.getBonusIcon())
                .setBonusTag(config.getBonusTag())
                .setFirstBonusTagText(config.getFirstBonusTagText())
                .setFoldInfo(config.isIabFold(), new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        if (null != mPresenter) {mPresenter.onMoreClicked();}
                        // After the presenter is told about the "more" tap, the list scrolls
                        // smoothly to its last item.
                        rvPayment.smoothScrollToPosition(pTypeAdapter.getItemCount() - 1);
                    }
                });
        rvPayment.setAdapter(pTypeAdapter);
        // The presenter holds the same adapter instance that the payment list displays.
        mPresenter.setPTypeAdapter(pTypeAdapter);
        View bonusTipsLayout = mLayout.findViewById(R.id.fay_act_cl_tips);
        // The bonus tips panel is shown only when the adapter reports at least one bonus item.
        bonusTipsLayout.setVisibility(pTypeAdapter.hasBonusItem() ? View.VISIBLE : View.GONE);

        TextView tvLocalPrice = mLayout.findViewById(R.id.fay_act_tv_local_price);
        TextView tvUsdPrice = mLayout.findViewById(R.id.fay_act_tv_usd_price);
        tvLocalPrice.setText(config.getLocalPrice());
        // The local price is always set, while the USD line is hidden when its text is null or
        // empty.
        if (TextUtils.isEmpty(config.getUsdPrice())) {
            tvUsdPrice.setVisibility(View.GONE);
        } else {
            tvUsdPrice.setText(config.getUsdPrice());
        }

        ImageView csImageView = mLayout.findViewById(R.id.fay_act_iv_cs);
        // Visibility comes from the global FNContext flag. The listener is attached either way,
        // but a hidden view gets no taps.
        csImageView.setVisibility(FNContext.hasCustomerService ? View.VISIBLE : View.GONE);
        csImageView.setOnClickListener(v -> {
            if (null != mPresenter) {
                mPresenter.onCustomerServiceClicked();
            }
        });
        mLayout.findViewById(R.id.fay_act_iv_close).setOnClickListener(v -> {
                    if (getActivity() == null) {return;}
                    getActivity().onBackPressed();
                }
        );
        // Debounced confirm: with taps at 10000 ms and 11500 ms, the second is dropped because
        // 1500 < 2000, and lastClickTime stays 10000. A tap at 12100 passes, since 2100 ≥ 2000.
        mLayout.findViewById(R.id.fay_act_btn_confirm).setOnClickListener(v -> {
            if (null == mPresenter) {return;}
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime < CLICK_INTERVAL) {
                FNLog.w("onConfirmClicked clicked too fast");
                return;
            }
            lastClickTime = currentTime;
            mPresenter.onConfirmClicked();
        });

        // Built last, with the layout's context, so showIabConfirmDialog falls back to
        // onFayClicked until initView has reached this line.
        initIabConfirmDialog(mLayout.getContext(), config.getIabConfirmText());
    }

    @Override
    public void onDestroy() {
        // The presenter is told before super.onDestroy. After onDetach it is null and is skipped.
        if (null != mPresenter) {
            mPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, every listener sees a null presenter and does nothing; open dialogs close.
        if (null != loadingDialog) {loadingDialog.dismiss();}
        if (null != iabConfirmDialog) {iabConfirmDialog.dismiss();}
        loadingDialog = null;
        mPresenter = null;
    }

    /**
     * The show call is posted to the layout's message queue instead of running directly, so
     * hideLoading checks the dialog in a post of its own, after any show posted before it.
     */
    @Override
    public void showLoading() {
        // onDetach nulls this field, so both loading methods rebuild the dialog from the current
        // context rather than dereferencing null.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        if (loadingDialog.isShowing()) {return;}
        mLayout.post(() -> loadingDialog.show());
    }

    @Override
    public void hideLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        mLayout.post(() -> {
            // The showing check runs inside the posted block, so it sees a show that was posted
            // earlier.
            if (loadingDialog.isShowing()) {loadingDialog.dismiss();}
        });
    }

    @Override
    public void onFaySuccess() {
        // Success passes the shared FNOrderResult instance to the activity, together with the
        // current activity.
        FayDeckActivity.onFaySuccess(getActivity(), FNOrderResult.getInstance());
    }

    @Override
    public void onFayFailed(int code, String msg) {
        FayDeckActivity.onFayFailed(getActivity(), code, msg);
    }

    @Override
    public void startWebView(int pType, String webUrl) {
        Bundle bundle = new Bundle();
        bundle.putInt("p_type", pType);
        bundle.putString("web_url", webUrl);
        FayWebFragment fragment = new FayWebFragment();
        fragment.setArguments(bundle);
        FayDeckActivity.replaceFragment(getActivity(), fragment);
    }

    @Override
    public void showIabConfirmDialog() {
        // When the dialog has been built, the purchase waits for the user's choice in it.
        // Otherwise the confirmation step is skipped and onFayClicked is called directly.
        if (null != iabConfirmDialog) {
            iabConfirmDialog.show();
        } else {
            if (null == mPresenter) {return;}
            mPresenter.onFayClicked();
        }
    }

    /**
     * Null until initIabConfirmDialog runs. Each later call replaces it with a new dialog.
     */
    private Dialog iabConfirmDialog;

    /**
     * Builds the dialog in code. A full-size root centres a 300 dp white rounded card. The card
     * holds the content text with 26 dp margins and, below it, two 100×36 dp buttons at the start
     * and end edges, each with a 30 dp side margin and a 20 dp bottom margin.
     */
    public void initIabConfirmDialog(Context context, String content) {
        int cornerRadius = DensityUtil.dp2px(context, 8);
        int sidePadding = DensityUtil.dp2px(context, 26);
        int marginBottom = DensityUtil.dp2px(context, 20);
        int buttonSideMargin = DensityUtil.dp2px(context, 30);

        int buttonHeight = DensityUtil.dp2px(context, 36);
        int buttonWidth = DensityUtil.dp2px(context, 100);

        int dialogWidth = DensityUtil.dp2px(context, 300);

        // Converts 16 dp to pixels and then to sp, because setTextSize below takes its value in
        // sp.
        int textSize = DensityUtil.px2sp(context, DensityUtil.dp2px(context, 16));

        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout innerContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams innerLayoutParams = new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        innerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        innerContainer.setLayoutParams(innerLayoutParams);

        // RoundRectShape takes an x and a y radius for each of the four corners, so eight values.
        // The array is shared by the card and both buttons. The null inner arguments give a filled
        // shape with no hole.
        float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        RoundRectShape roundRectShape = new RoundRectShape(cornerRadii, null, null);
        ShapeDrawable containerDrawable = new ShapeDrawable(roundRectShape);
        containerDrawable.getPaint().setColor(0xFFFFFFFF);
        innerContainer.setBackground(containerDrawable);

        TextView contentView = new TextView(context);
        // A generated id is needed because both buttons use a BELOW rule that refers to this
        // view's id.
        contentView.setId(View.generateViewId());
        RelativeLayout.LayoutParams contentTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentTextViewParams.setMargins(sidePadding, sidePadding, sidePadding, sidePadding);
        contentView.setLayoutParams(contentTextViewParams);
        contentView.setGravity(Gravity.CENTER);
        contentView.setText(content);
        contentView.setTextColor(0xFF5F5F5F);
        contentView.setTextSize(textSize);
        contentView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        contentView.setTypeface(Typeface.DEFAULT_BOLD);

        TextView cancelButton = new TextView(context);

        RelativeLayout.LayoutParams cancelButtonLayoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        cancelButtonLayoutParams.addRule(RelativeLayout.BELOW, contentView.getId());
        cancelButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        cancelButtonLayoutParams.setMargins(0, 0, 0, marginBottom);
        cancelButtonLayoutParams.setMarginStart(buttonSideMargin);
        cancelButton.setLayoutParams(cancelButtonLayoutParams);
        RoundRectShape cancelButtonRoundRectShape = new RoundRectShape(cornerRadii, null, null);
        ShapeDrawable cancelButtonDrawable = new ShapeDrawable(cancelButtonRoundRectShape);
        cancelButtonDrawable.getPaint().setColor(0xFFECECEC);
        cancelButton.setBackground(cancelButtonDrawable);
        cancelButton.setText(android.R.string.no);
        cancelButton.setTextColor(0xFF000000);
        cancelButton.setTextSize(textSize);
        cancelButton.setGravity(Gravity.CENTER);
        // The "no" button goes on to onFayClicked and then closes the dialog. When the presenter
        // is null it returns first, so the dialog stays open.
        cancelButton.setOnClickListener(view -> {
            if (null == mPresenter) {return;}
            mPresenter.onFayClicked();
            if (null != iabConfirmDialog && iabConfirmDialog.isShowing()) {
                iabConfirmDialog.dismiss();
            }
        });

        TextView confirmButton = new TextView(context);
        RelativeLayout.LayoutParams confirmButtonLayoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        confirmButtonLayoutParams.addRule(RelativeLayout.BELOW, contentView.getId());
        confirmButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        confirmButtonLayoutParams.setMargins(0, 0, 0, marginBottom);
        confirmButtonLayoutParams.setMarginEnd(buttonSideMargin);
        confirmButton.setLayoutParams(confirmButtonLayoutParams);
        RoundRectShape confirmButtonRoundRectShape = new RoundRectShape(cornerRadii, null, null);
        ShapeDrawable confirmButtonDrawable = new ShapeDrawable(confirmButtonRoundRectShape);
        confirmButtonDrawable.getPaint().setColor(0xFFF00909);
        confirmButton.setBackground(confirmButtonDrawable);
        confirmButton.setText(android.R.string.yes);
        confirmButton.setTextColor(0xFFFFFFFF);
        confirmButton.setTextSize(textSize);
        confirmButton.setGravity(Gravity.CENTER);
        // The "yes" button only closes the dialog and calls no presenter method.
        confirmButton.setOnClickListener(view -> {
            if (null != iabConfirmDialog && iabConfirmDialog.isShowing()) {
                iabConfirmDialog.dismiss();
            }
        });

        innerContainer.addView(contentView);
        innerContainer.addView(cancelButton);
        innerContainer.addView(confirmButton);

        relativeLayout.addView(innerContainer);

        iabConfirmDialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog);
        iabConfirmDialog.setContentView(relativeLayout);
        // Back press and taps outside the card dismiss the dialog without calling either button
        // listener.
        iabConfirmDialog.setCancelable(true);
        iabConfirmDialog.setCanceledOnTouchOutside(true);
        Window iabConfirmDialogWindow = iabConfirmDialog.getWindow();
        // A transparent window background leaves only the rounded white card visible around the
        // centred content.
        if (null != iabConfirmDialogWindow) {iabConfirmDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));}
    }

    /**
     * Counts down in seconds, refreshing once a second. With ttl 3 it shows 3, then 2, then 1, and
     * at 0 it shows the event-ended text. Each repeat passes hideInEnd false, so a countdown that
     * runs out stays visible with that text. Only a ttl that is zero or less on the first call
     * hides the view.
     */
    private void countdownRefreshView(TextView tv, final long ttl, boolean hideInEnd) {
        if (null == tv) {return;}
        if (ttl <= 0) {
            if (hideInEnd) {
                tv.setVisibility(View.GONE);
                return;
            } else {
                tv.setText(R.string.fn_overseas_fay_act_event_ended);
            }
        } else {
            tv.setText(TimeUtil.formatCountdown(getActivity(), ttl));
            // Each tick posts the next one on the view's own queue after 1000 ms, until the ttl
            // reaches 0.
            tv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        countdownRefreshView(tv, ttl - 1, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
        tv.setVisibility(View.VISIBLE);
    }
}
