package com.fc.share.ui.activity.choicefile;
public class ChoiceFileActivity extends com.fc.share.base.BaseActivity { }
