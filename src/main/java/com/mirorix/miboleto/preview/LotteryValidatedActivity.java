package com.mirorix.miboleto.preview;

import androidx.appcompat.app.AppCompatActivity;

public class LotteryValidatedActivity extends AppCompatActivity {
}
