/*
 * Prints the view tree that MainActivity shows after a plain launcher-style start, without
 * behind(), so the screen follows the real package state. print walks the tree depth-first,
 * indenting two spaces per level and adding the text of each TextView.
 */
package br.com.obdetec.tv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Abre a MainActivity como o launcher (create, start, resume) e imprime o que a tela mostra. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        print(a.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName()
                + (v instanceof TextView ? ": " + ((TextView) v).getText() : ""));
        // Recurses into every child in index order, so siblings print in z-order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
