/*
 * SKELETON (to be replaced).
 */
package br.com.cyrivel.multipontomobile.Activities;

import androidx.viewpager.widget.ViewPager;

public class AuxiliarActivity extends BaseActivity {
    public int aux = 0;
    public ViewPager viewPager;

    public void exibeFragment(int navItemId) { }
}
