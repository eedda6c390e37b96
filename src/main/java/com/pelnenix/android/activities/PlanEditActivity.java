package com.pelnenix.android.activities;

public class PlanEditActivity extends PelnenixBaseActivity {
}
