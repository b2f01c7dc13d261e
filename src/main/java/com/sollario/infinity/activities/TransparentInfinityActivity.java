package com.sollario.infinity.activities;

/**
 * A template screen over a transparent background, for popups.
 */
public class TransparentInfinityActivity extends InfinityActivity
{
}
