package com.priralia.breitbandmessung;

import androidx.fragment.app.Fragment;

/**
 * Blank first page of the questionnaire pager; routing moves on to the page that applies.
 */
public class SecondTabEmpty extends Fragment
{
}
