/*
 * Help screen that shows one question and its answer, picked from two parallel string arrays by
 * the extra "number". onCreate only sets the layout, initView wires the back button, and initData
 * fills both text views.
 */
package me.welvelor.keyblu.activity;

import android.os.Bundle;
import android.widget.TextView;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.TitleBar;

/**
 * A help answer chosen by the extra "number": 1 Wi-Fi configuration failed, 2 the device cannot be
 * bound, 3 no device was found. Any other number shows answer 3.
 */
public class AnswerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
    }

    @Override
    protected void initView() {
        TitleBar titleBar = findViewById(R.id.title);
        titleBar.setBack(new TitleBar.BackListener() {
            @Override
            public void click() {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        String[] questions = getResources().getStringArray(R.array.answer_questions);
        String[] answers = getResources().getStringArray(R.array.answer_contents);
        // A missing extra gives 3.
        int number = getIntent().getIntExtra("number", 3);
        // The bound checks against the questions array only, so the answers array must have at
        // least as many entries and list them in the same order.
        if (number < 1 || number > questions.length) {
            number = 3;
        }
        ((TextView) findViewById(R.id.tv_question)).setText(questions[number - 1]);
        ((TextView) findViewById(R.id.tv_answer)).setText(answers[number - 1]);
    }
}
