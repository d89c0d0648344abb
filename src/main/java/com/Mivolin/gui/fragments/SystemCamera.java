package com.Mivolin.gui.fragments;

import android.support.v7.app.AppCompatActivity;

/**
 * Система управления камерами
 */
public class SystemCamera extends AppCompatActivity
{
}
