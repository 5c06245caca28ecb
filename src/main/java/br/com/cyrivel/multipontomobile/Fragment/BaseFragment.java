/*
 * Shared helpers that the fragments inherit: an endless image rotation, opening a web address read
 * from a sibling view, and reshaping date and hour strings into bare digit strings. It also
 * provides zero-padding, formatting of the current time and toggling the soft keyboard. Each
 * helper that can fail logs through the application singleton's myPrintLog and returns a fixed
 * placeholder instead of throwing. The placeholders are "00000000", "0000" and "--/--/----".
 * Logging in those catch blocks calls requireContext(), so the helpers expect the fragment to be
 * attached.
 */
package br.com.cyrivel.multipontomobile.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import br.com.cyrivel.multipontomobile.MyApplication;
import br.com.cyrivel.multipontomobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BaseFragment extends Fragment
{
    /**
     * Taken from the singleton when the fragment is constructed; ControleFragment declares its own
     * private app field that hides this one.
     */
    MyApplication app = MyApplication.getInstance();

    public BaseFragment()
    {
    }

    /**
     * Plays giraIdaEsq once, then giraRetEsq and giraRetDir alternate forever, each starting the
     * other from its onAnimationEnd. Nothing here ends the chain. The animations load from
     * getActivity(), so call this while attached.
     */
    public void putAnimation(ImageView img)
    {
        Animation giraIdaEsq = AnimationUtils.loadAnimation(getActivity(), R.anim.gira_ida_esq);
        Animation giraRetEsq = AnimationUtils.loadAnimation(getActivity(), R.anim.gira_ret_esq);
        Animation giraRetDir = AnimationUtils.loadAnimation(getActivity(), R.anim.gira_ret_dir);

        giraIdaEsq.setInterpolator(new AccelerateDecelerateInterpolator());
        giraIdaEsq.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation arg0)
            {
                // Hands over to the return-left rotation; the opening animation runs only this
                // once.
                img.startAnimation(giraRetEsq);
            }

            public void onAnimationRepeat(Animation arg0)
            {

            }

            public void onAnimationStart(Animation arg0)
            {

            }
        });

        giraRetEsq.setInterpolator(new AccelerateDecelerateInterpolator());
        giraRetEsq.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation arg0)
            {
                img.startAnimation(giraRetDir);
            }

            public void onAnimationRepeat(Animation arg0)
            {

            }

            public void onAnimationStart(Animation arg0)
            {

            }
        });

        giraRetDir.setInterpolator(new AccelerateDecelerateInterpolator());
        giraRetDir.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation arg0)
            {
                // Closes the loop back to giraRetEsq, making the two return rotations repeat
                // without end.
                img.startAnimation(giraRetEsq);
            }

            public void onAnimationRepeat(Animation arg0)
            {

            }

            public void onAnimationStart(Animation arg0)
            {

            }
        });

        img.startAnimation(giraIdaEsq);
    }

    /**
     * The clicked view's parent must be a ConstraintLayout whose child at index 2 is the TextView
     * holding the address. Any other structure throws a cast or null error, which the catch logs
     * instead of crashing. With no network only a toast is shown.
     */
    public void goToSite(View v)
    {
        if (!app.isNetworkAvailable(requireContext()))
        {
            Toast.makeText(getContext(), getResources().getString(R.string.error_conexao_internet), Toast.LENGTH_LONG).show();
            return;
        }

        try
        {
            String url;
            ConstraintLayout clInfo = (ConstraintLayout) v.getParent();
            TextView ttvEndereco = (TextView) clInfo.getChildAt(2);
            url = ttvEndereco.getText().toString();

            if (!url.startsWith("http://") && !url.startsWith("https://"))
            {
                url = "http://" + ttvEndereco.getText();
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception erro)
        {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "goToSite", erro.getMessage(), true, requireContext(),false,Log.ERROR);
        }
    }

    /**
     * Splits on '-' and joins the third, second and first parts, so "Y-M-D" becomes "DMY" with no
     * separators; parts beyond the third are ignored. A null input returns "00000000". So does a
     * string with fewer than three parts, which fails with an index error that is logged.
     */
    public String adjustDate(String date)
    {
        if (date != null)
        {
            try
            {
                String dDate = "", mDate = "", yDate = "";
                String[] aDate = date.split("-");

                dDate = aDate[2];
                mDate = aDate[1];
                yDate = aDate[0];

                return dDate + mDate + yDate;
            } catch (Exception e)
            {
                app.myPrintLog("minha", this.getClass().getSimpleName(), "adjustDate", e.getMessage(), true, requireContext(),false,Log.ERROR);
                return "00000000";
            }
        } else
        {
            return "00000000";
        }
    }

    /**
     * Keeps the hour and minute parts of an "HH:MM" string, so "08:30" and "08:30:15" both give
     * "0830". The text "null" or an empty string returns "0000". A real null also ends in "0000"
     * after the NullPointerException from equals is logged, and so does text with no colon.
     */
    public String adjustHourCM(String hour)
    {
        try
        {
            if (!hour.equals("null") && !hour.isEmpty())
            {
                String hMarck = "", mMarck = "";
                String[] aCodT = hour.split(":");

                hMarck = aCodT[0];
                mMarck = aCodT[1];

                return hMarck + mMarck;
            } else
            {
                return "0000";
            }

        } catch (Exception e)
        {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "adjustHourCM", e.getMessage(), true, requireContext(),false,Log.ERROR);
            return "0000";
        }
    }

    /**
     * Formats the current instant with a new SimpleDateFormat in the default locale on every call.
     * The Calendar round trip yields the same instant as the Date. An invalid pattern throws in
     * the constructor and returns "--/--/----".
     */
    public String getCurrentDate(String format)
    {
        try
        {
            SimpleDateFormat dateBanco = new SimpleDateFormat(format, Locale.getDefault());
            Date horaDate = new Date();
            Calendar calendario = Calendar.getInstance();
            calendario.setTime(horaDate);
            return dateBanco.format(calendario.getTime());
        }
        catch (Exception e)
        {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "getCurrentDate", e.getMessage(), true, requireContext(),false,Log.ERROR);
            return "--/--/----";
        }
    }

    /**
     * Right-aligns str in a field of width tamanho, then turns every space into '0'. For example,
     * ("42", "5") gives "   42" and then "00042". Spaces inside str become zeros too, and a longer
     * str is not cut. A non-numeric tamanho makes String.format throw here, uncaught.
     */
    public String completaCom(String str, String tamanho)
    {
        String response;

        response = String.format("%" + tamanho + "s", str);
        response = response.replace(' ', '0');

        return response;
    }

    /**
     * Hiding needs the view's window token, so the view must be attached to a window; if the
     * system returns no InputMethodManager, nothing happens.
     */
    public void showHideKeyboard(Context context, View view, boolean show)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null)
        {
            if (show) inputMethodManager.showSoftInput(view, 0);
            else inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
