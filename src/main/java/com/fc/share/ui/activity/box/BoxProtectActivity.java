/*
 * Lets the user pick a security question and type its answer, then saves both to preferences. The
 * questions come from a string array and are chosen in a list dialog. The finish button checks the
 * answer, stores the question text and the hashed answer, and closes. The "from" extra decides
 * whether the caller gets RESULT_OK.
 */
package com.fc.share.ui.activity.box;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.event.EventBus;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.FileUtils;
import com.fc.share.util.PrefsHelper;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

/**
 * Security question for the box: a question picked from a list and its answer. The question is
 * saved as "boxPwdQuestion", the hashed answer as "boxPwdAnswer". "from" 1 (first password)
 * returns RESULT_OK, 2 (change question) saves and closes.
 */
public class BoxProtectActivity extends BoxScreenActivity {
    private TextView questionView;
    private EditText answerView;
    private String[] questions;
    private int fromType;

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_box_protect);
        // Defaults to 1 when the extra is missing.
        fromType = getIntent().getIntExtra("from", 1);
        EventBus.getInstance().register(this);
        ViewTitle title = findViewById(R.id.viewTitle);
        title.initTitleRes(this, R.string.box_question);
        questions = getResources().getStringArray(R.array.box_questions);
        questionView = findViewById(R.id.question);
        // Starts on the first question, so a question is saved even if the user never opens the
        // list.
        questionView.setText(questions[0]);
        answerView = findViewById(R.id.answer);
        questionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogController dialog = new DialogController(BoxProtectActivity.this);
                dialog.createDialog(11, new DialogCallback() {
                    @Override
                    public void onItemSelected(int index) {
                        // The dialog reports a position in the same array it was given, so that
                        // position indexes questions directly.
                        questionView.setText(questions[index]);
                        dialog.dismiss();
                    }
                });
                dialog.setTitle(getString(R.string.box_question));
                dialog.showStringList(questions);
                dialog.show();
            }
        });
        Button finish = findViewById(R.id.finish);
        finish.setBackgroundResource(R.drawable.box_btn_on);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = answerView.getText().toString();
                // An empty answer only shows a hint; nothing is saved and the screen stays open.
                if (TextUtils.isEmpty(answer)) {
                    ToastUtil.getInstance().show(getString(R.string.box_answer_hint), 0);
                    return;
                }
                // The question is saved as its displayed text, not as its index.
                PrefsHelper.getInstance().putString("boxPwdQuestion", questionView.getText().toString());
                // The hash of the answer is stored, not the typed text.
                PrefsHelper.getInstance().putString("boxPwdAnswer", FileUtils.hashPassword(answer));
                // For any other "from" value no result is set, so the caller gets Android's
                // default RESULT_CANCELED.
                if (fromType == 1) {
                    setResult(RESULT_OK);
                }
                close();
            }
        });
    }
}
