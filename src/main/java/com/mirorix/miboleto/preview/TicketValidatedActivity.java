package com.mirorix.miboleto.preview;

import androidx.appcompat.app.AppCompatActivity;

public class TicketValidatedActivity extends AppCompatActivity {
}
