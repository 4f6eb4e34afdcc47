/*
 * Empty ViewModel that declares no state or methods of its own.
 */
package com.taldemex.op.ui.addprofile;

import androidx.lifecycle.ViewModel;

public class AddProfileViewModel extends ViewModel
{
}
