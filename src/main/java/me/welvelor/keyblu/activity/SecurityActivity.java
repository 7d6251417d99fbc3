/*
 * Sets, changes or verifies the user's security answers (a name, an id and a birthday) through
 * HekrUserAction, in one of four modes chosen by the security_type extra. initData reads the mode
 * and adapts the title, button text and tip. The date picker fills str_date, and btn_next then
 * either confirms and calls setSecurityQuestion or calls checkSecurityQuestion with the phone
 * number. A successful check opens the next screen: this activity again in change mode, or
 * ForgotPwdActivity with the returned token. The first-time mode also shows an explanatory tip and
 * a menu whose item closes the screen.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qqtheme.framework.picker.DatePicker;

import com.litesuits.common.assist.Toastor;

import java.util.Calendar;
import java.util.Locale;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.util.HekrCommandUtil;

/**
 * 设置密保问题
 */

public class SecurityActivity extends BaseActivity {

    //设置密码问题，忘记密码--设置密码
    public static final int INTENT_TYPE_START = 0;
    /**
     * Mode values for INTENT_SECURITY_TYPE. START and CHANGE both set answers, CHECK and RESET_PWD
     * both verify them, and a missing extra means START.
     */
    public static final int INTENT_TYPE_CHECK = 1;
    public static final int INTENT_TYPE_CHANGE = 2;
    public static final int INTENT_TYPE_RESET_PWD = 3;
    /**
     * Intent key for the mode.
     */
    public static final String INTENT_SECURITY_TYPE = "security_type";
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.tv_birthday)
    TextView tv_user_birthday;
    @BindView(R.id.et_user_id)
    EditText et_user_id;
    @BindView(R.id.et_user_name)
    EditText et_user_name;
    @BindView(R.id.tv_title)
    TextView tv_title;
    @BindView(R.id.btn_next)
    Button btn_next;
    @BindView(R.id.tv_tips)
    TextView tv_tips;
    @BindView(R.id.tv_first_tips)
    TextView tv_first_tips;


    /**
     * Birthday sent to the server as eight digits, year then two-digit month and day. It stays
     * 19800101 until the picker is used, matching the year, month and dayOfMonth defaults.
     */
    private String str_date = "19800101";
    private HekrUserAction hekrUserAction;
    private Toastor toastor;
    /**
     * Read once in initData. The button action, the success target and the menu all switch on it.
     */
    private int intent_type;
    /**
     * Phone number the answers are checked against: from the user cache in CHECK mode, from the
     * security_phone extra in RESET_PWD, and null in the other modes.
     */
    private String phoneNumber;

    /**
     * Last picked date, used to preselect the picker. The month is 1-based, as the picker takes
     * it.
     */
    private int year = 1980;
    private int month = 1;
    private int dayOfMonth = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
    }

    @Override
    protected void initView() {
        // Must run before any use of the @BindView fields, including the toolbar setup below.
        ButterKnife.bind(this);

        toolbar.setTitle("");//不显示title
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_left_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void initData() {
        hekrUserAction = HekrUserAction.getInstance(this);
        toastor = new Toastor(this);
        Intent intent = getIntent();
        intent_type = intent.getIntExtra(INTENT_SECURITY_TYPE, INTENT_TYPE_START);
        switch (intent_type) {
            case INTENT_TYPE_START:  //设置密码问题
            {
                tv_title.setText(R.string.user_center_question);
                btn_next.setText(R.string.btn_ok);      //完成
                tv_tips.setText(getString(R.string.security_tips, getString(R.string.security_question_set)));
            }
            break;

            case INTENT_TYPE_CHECK:  //验证密码问题
            {
                tv_title.setText(R.string.user_center_question);
                btn_next.setText(R.string.btn_next);   //下一步
                tv_tips.setText(getString(R.string.security_tips, getString(R.string.security_question_verify)));
                // CHECK takes the phone number from the SDK user cache, while RESET_PWD takes it
                // from the security_phone extra.
                phoneNumber = hekrUserAction.getUserCache().getPhoneNumber();
            }
            break;

            case INTENT_TYPE_CHANGE:  //修改密码问题
            {
                tv_title.setText(R.string.user_center_question);
                btn_next.setText(R.string.btn_ok);      //完成
                tv_tips.setText(getString(R.string.security_tips, "设置"));
            }
            break;

            case INTENT_TYPE_RESET_PWD: { //忘记密码-验证密码问题
                tv_title.setText(R.string.forgot_pwd);
                btn_next.setText(R.string.btn_next);   //下一步
                tv_tips.setText(getString(R.string.security_tips, getString(R.string.security_question_verify)));
                phoneNumber = intent.getStringExtra("security_phone");
            }
            break;

            default:
                break;

        }

    }

    @OnClick({R.id.tv_birthday, R.id.btn_next})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_birthday:
                //弹出底部日期
                Calendar cal = Calendar.getInstance();
                DatePicker picker = new DatePicker(this, DatePicker.YEAR_MONTH_DAY);
                // The range runs from 1980-01-01 to today. Calendar.MONTH is 0-based, so 1 is
                // added to match the picker's 1-based months; for example, March is 2 in Calendar
                // and is passed as 3.
                picker.setRangeStart(1980, 1, 1);
                picker.setSelectedItem(year, month, dayOfMonth);
                picker.setRangeEnd(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
                    @Override
                    public void onDatePicked(String year, String month, String day) {
                        // Month and day are zero-padded to two ASCII digits, so str_date always has
                        // eight characters. Example: 1990, 5 and 7 show as 1990/05/07 and are sent
                        // as 19900507.
                        String str_month = String.format(Locale.US, "%02d", Integer.valueOf(month));
                        String str_dayOfMonth = String.format(Locale.US, "%02d", Integer.valueOf(day));

                        tv_user_birthday.setText(TextUtils.concat(year, "/", str_month, "/", str_dayOfMonth));
                        str_date = TextUtils.concat(String.valueOf(year), str_month, str_dayOfMonth).toString();

                        // Stored as numbers so the next time the picker opens it preselects this
                        // date.
                        SecurityActivity.this.year = Integer.valueOf(year);
                        SecurityActivity.this.month = Integer.valueOf(month);
                        SecurityActivity.this.dayOfMonth = Integer.valueOf(day);
                    }
                });
                picker.show();
                break;
            case R.id.btn_next:
                btn_next();
                break;
        }
    }

    private void btn_next() {
        // START and CHANGE ask for confirmation first: only the dialog's neutral button sends the
        // answers, and the other button just dismisses. CHECK and RESET_PWD send straight away.
        switch (intent_type) {
            case INTENT_TYPE_START:
            case INTENT_TYPE_CHANGE:  // 设置密码问题
            {
                new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(R.string.security_question_tips)// 提示
                        .setPositiveButton(R.string.negative_button, null)
                        .setNeutralButton(R.string.positive_button, new DialogInterface.OnClickListener() {// 知道了
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setSecurityQuestion();

                            }
                        }).create().show();

            }
            break;

            case INTENT_TYPE_CHECK:  //验证密码问题
            case INTENT_TYPE_RESET_PWD: { // 忘记密码
                checkSecurityQuestion(phoneNumber);
            }
            break;

            default:
                break;

        }
    }

    // 设置密码问题
    private void setSecurityQuestion() {
        // Both text fields are trimmed and must be non-empty; otherwise the full_info toast shows
        // and nothing is sent. str_date is sent as it is, so if no date was picked it goes as
        // 19800101.
        String userName = et_user_name.getText().toString().trim();
        String userId = et_user_id.getText().toString().trim();

        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId)) {
            hekrUserAction.setSecurityQuestion(userName, str_date, userId, new HekrUser.SetSecurityQuestionListener() {
                @Override
                public void setSuccess() {
                    // Success closes the screen. A failure code is turned into text with
                    // errorCode2Msg and shown as a toast.
                    finish();
                }

                @Override
                public void setFail(int errorCode) {
                    toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                }
            });

        } else {
            toastor.showSingletonToast(R.string.full_info);
        }
    }

    // 验证密码问题
    private void checkSecurityQuestion(String phoneNumber) {
        String userName = et_user_name.getText().toString().trim();
        String userId = et_user_id.getText().toString().trim();

        // Same non-empty check as setSecurityQuestion. The phone number passed in comes from the
        // field that initData set for the current mode.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId)) {
            hekrUserAction.checkSecurityQuestion(userName, str_date, userId, phoneNumber, new HekrUser.CheckVerifyCodeListener() {
                @Override
                public void checkVerifyCodeSuccess(String phoneNumber, String verifyCode, String token, String expireTime) {
                    Intent intent = new Intent();
                    switch (intent_type) {
                        case INTENT_TYPE_CHECK: // 设置密码问题 - 验证身份
                            intent.setClass(SecurityActivity.this, SecurityActivity.class);
                            intent.putExtra(INTENT_SECURITY_TYPE, INTENT_TYPE_CHANGE);
                            break;

                        case INTENT_TYPE_RESET_PWD: // 忘记密码 - 验证身份
                            intent.setClass(SecurityActivity.this, ForgotPwdActivity.class);
                            intent.putExtra("type", 1);
                            intent.putExtra("token", token);
                            break;

                        default:
                            break;

                    }
                    startActivity(intent);
                    // Finishing after the launch means the back button does not return to the
                    // verification step.
                    finish();
                }

                @Override
                public void checkVerifyCodeFail(int errorCode) {
                    toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                }
            });
        } else {
            toastor.showSingletonToast(R.string.full_info);
        }
    }

    /**
     * 首次设置时显示密保问题说明和菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isShow;
        // Only START shows the first-time tip and inflates the menu; the other modes use the
        // superclass's default.
        if (intent_type == INTENT_TYPE_START) {
            tv_first_tips.setVisibility(View.VISIBLE);
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_first_security, menu);
            isShow = true;
        } else {
            isShow = super.onCreateOptionsMenu(menu);
        }

        return isShow;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // In START mode, action_settings finishes the screen without sending any answers. The item
        // is still passed on to the superclass.
        if (intent_type == INTENT_TYPE_START) {
            if (id == R.id.action_settings) {
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
