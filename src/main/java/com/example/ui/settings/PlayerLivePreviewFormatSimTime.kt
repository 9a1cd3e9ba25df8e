package com.example.ui.settings
