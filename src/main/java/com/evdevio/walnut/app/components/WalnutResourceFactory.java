/*
 * Builds colours, layered icon drawables, bitmaps and cache files for the app's UI, all through
 * static members. Account, group and statement colours are stored as 1-based indexes into the
 * accent_colors int-array resource. They are handed out round-robin from a counter kept in default
 * SharedPreferences and written back through the app's database helper on first use. Two
 * colour-picker dialogs draw a grid of swatches with the layer-drawable builders and track the
 * highlighted cell in static ImageView fields that their buttons read and clear. The remaining
 * helpers stack drawables, rasterise drawables and inflated layouts to bitmaps, write images into
 * the cache and map files to MediaStore content URIs.
 */
package com.evdevio.walnut.app.components;

import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class WalnutResourceFactory
{
    /**
     * Tag for the debug logs written by the cache-copy methods.
     */
    private static final String TAG = WalnutResourceFactory.class.getSimpleName();

    /**
     * Grid cell currently highlighted in showColorPickerDialog. Being static, it outlives a single
     * call and is shared by every open instance of that dialog. Its tag is the 0-based position in
     * the accent_colors array. It is set while the grid is built and on each click, and reset to
     * null on dismiss, cancel and OK.
     */
    private static ImageView mSelectedColorIV = null;
    /**
     * Same role for showCategoryColorPickerDialog, but its tag holds the resolved colour int
     * rather than a position.
     */
    private static ImageView mSelectedCategoryColor = null;

    /**
     * Colour resource IDs, not colour values: each entry is resolved with getResources().getColor
     * before use. The order sets the swatch order in the category picker and is the pool
     * getCategoryInfo draws random colours from. It is separate from the R.array.accent_colors
     * int-array used by the index-based methods.
     */
    public static int[] accented_colors = new int[]{
            R.color.accent1,
            R.color.colorPrimary,
            R.color.accent7,
            R.color.colorAccent,
            R.color.accent2,
            R.color.accent5,
            R.color.accent8,
            R.color.accent18,
            R.color.accent13,
            R.color.accent16,
            R.color.accent15,
            R.color.accent9,
            R.color.accent3,
            R.color.accent10,
            R.color.accent6,
            R.color.accent17,
            R.color.accent4,
            R.color.accent11,
            R.color.accent12,
    };


    /**
     * Every other member is static, so an instance carries no state.
     */
    public WalnutResourceFactory()
    {
        super();
    }


    /**
     * Stored colour indexes are 1-based, and 0 or below means none has been assigned yet. A set
     * index maps to position (index - 1) % length; with a 19-entry array, index 21 gives position
     * 1. A fresh account takes the next round-robin position, keeps position + 1 on the object and
     * in the database, and returns that colour. A null account falls through to the
     * RuntimeException.
     */
    public static int getAccountColor(Context context, Account account)
    {
        int colorMap[] = context.getResources().getIntArray(R.array.accent_colors);

        if(account != null && account.getColorIndex() > 0)
        {
            return colorMap[(account.getColorIndex() -1) % colorMap.length];
        }

        if(account != null)
        {
            int colorIndex = getNextColorIndex(context);
            account.setColorIndex(colorIndex+1);

            // Written to the database as well, so later loads of this account read the same index
            // instead of drawing a new one.
            WalnutApp.getInstance().getDbHelper().updateAccountSetColor(account.get_id(), colorIndex + 1);
            return colorMap[colorIndex % colorMap.length];
        }

        throw new RuntimeException();
    }

    /**
     * Picks a colour for an SMS-derived item by its runtime type. Transactions, events and any
     * other subtype are coloured by id % length, so the same id always yields the same colour; id
     * 45 with 19 colours gives position 7. Only statements use the account's stored 1-based index,
     * assigning and persisting a new one through getNextColorIndex when it is 0 or below.
     */
    public static int getAccountColor(Context context, ShortSms shortSms)
    {
        int colorMap[] = context.getResources().getIntArray(R.array.accent_colors);

        if(shortSms instanceof Transaction)
        {
            // The long id is narrowed to int by the cast before the modulo is taken.
            return colorMap[(int) ((Transaction) shortSms).get_id() % colorMap.length];
        }
        else if(shortSms instanceof Statement)
        {
            Statement statement = (Statement)shortSms;
            if(statement.getAccountColorIndex() > 0)
            {
                return colorMap[(statement.getAccountColorIndex() - 1) % colorMap.length];
            }
            else
            {
                int colorIndex = getNextColorIndex(context);
                statement.setAccountColorIndex(colorIndex + 1);

                WalnutApp.getInstance().getDbHelper().updateAccountSetColor(statement.getAccountId(), colorIndex + 1);
                return colorMap[colorIndex % colorMap.length];
            }
        }
        else if(shortSms instanceof Event)
        {
            return colorMap[(int)((Event) shortSms).get_id() % colorMap.length];
        }
        else
        {
            return colorMap[(int)shortSms.get_id() % colorMap.length];
        }
    }

    /**
     * Resolves a stored 1-based index directly. An input of -1 means no colour and returns -1,
     * which as a colour int is opaque white, so callers must test for -1 before drawing with the
     * result.
     */
    public static int getAccountColor(Context context, int colorIndex)
    {
        int colorMap[] = context.getResources().getIntArray(R.array.accent_colors);

        if(colorIndex != -1)
        {
            return (colorMap[(colorIndex - 1) % colorMap.length]);
        }

        return -1;
    }

    /**
     * Group counterpart of the account version; the group must be non-null. An unset index draws
     * from the same shared round-robin counter as accounts, so groups and accounts advance one
     * common sequence. The chosen position + 1 is stored on the group and through
     * updateGroupColor.
     */
    public static int getGroupColor(Context context, Group group)
    {
        int colorMap[] = context.getResources().getIntArray(R.array.accent_colors);

        if(group.getColorIndex() > 0)
        {
            return colorMap[(group.getColorIndex() -1) % colorMap.length];
        }

        int colorIndex = getNextColorIndex(context);
        group.setColorIndex(colorIndex+1);

        WalnutApp.getInstance().getDbHelper().updateGroupColor(group.get_id(), colorIndex + 1);
        return colorMap[colorIndex % colorMap.length];
    }

    /**
     * Deterministic despite the name: it returns position i % length, so the same i always gives
     * the same colour. For example, i = 20 with 19 colours gives position 1.
     */
    public static int getRandomColor(Context context, int i) {

        int colorMap[] = context.getResources().getIntArray(R.array.accent_colors);
        return colorMap[i % colorMap.length];
    }

    /**
     * Round-robin allocator. It reads the last 0-based position handed out (default -1 when never
     * set), advances it modulo the array length, saves it and returns it. On the first call -1
     * becomes 0, and with 19 colours a stored 18 wraps to 0. Callers add 1 before storing the
     * result on an entity. apply() updates the in-memory preferences at once and writes to disk in
     * the background.
     */
    public static int getNextColorIndex(Context context)
    {
        int colorMap[] = context.getResources().getIntArray(R.array.accent_colors);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int maxIndex = preferences.getInt("Pref-AccountColorIndex", -1);

        maxIndex = (maxIndex+1) % colorMap.length;
        preferences.edit().putInt("Pref-AccountColorIndex", maxIndex).apply();
        return maxIndex;
    }

    /**
     * Peeks at the position getNextColorIndex would return next, computed the same way but never
     * saved. Repeated calls therefore return the same value until getNextColorIndex advances the
     * counter.
     */
    public static int getNextColorIndexDummy(Context context)
    {
        int colorMap[] = context.getResources().getIntArray(R.array.accent_colors);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int maxIndex = preferences.getInt("Pref-AccountColorIndex", -1);

        return ((maxIndex + 1) % colorMap.length);
    }

    /**
     * Called by showColorPickerDialog with the 0-based grid position tag of the confirmed swatch,
     * not the 1-based stored form.
     */
    public interface OnColorIndexChangeListener
    {
        void OnColorIndexCHange(int colorIndex);
    }
    /**
     * Called by showCategoryColorPickerDialog with the resolved colour int of the confirmed
     * swatch.
     */
    public interface OnCategoryColorChangeListener
    {
        void OnCategoryColorChange(int color);
    }

    /**
     * Shows one swatch per accent_colors entry and reports the choice through listener when OK is
     * pressed. currentColorIndex is the 1-based index of the item being edited, while the grid
     * works in 0-based positions, hence the paired +1 and -1 comparisons. Swatches whose colour is
     * already used by an account of the listed types carry that account's icon, so taken colours
     * are visible at a glance.
     */
    public static void showColorPickerDialog(final Context context, final int currentColorIndex, final OnColorIndexChangeListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ItemActionDialogStyle);

        final int colors[] = context.getResources().getIntArray(R.array.accent_colors);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View mView = inflater.inflate(R.layout.category_color_picker, null);
        final GridLayout mGridLayout = (GridLayout) mView.findViewById(R.id.colorGL);
        // Code point of a single space, passed to every swatch as its text layer.
        final int codePoint = " ".codePointAt(0);

        // Number of listed-type accounts already using currentColorIndex. A count above 1 means an
        // account other than the one being edited shares the colour, so that swatch still shows an
        // icon.
        final int currentColorCount;
        int count = 0;
        final ArrayList<Integer> colorIndexes = new ArrayList<>();
        // Collects the distinct 1-based colour indexes used by accounts whose id is not -1 and
        // whose type is one of the listed codes. This is the same type filter that
        // getAccountByColorIndex applies.
        for(Account account : WalnutApp.getInstance().getAccounts())
        {
            if(account.get_id() != -1 && (account.getType() == 2 ||
                            account.getType() == 3 ||
                            account.getType() == 1 ||
                            account.getType() == 4 ||
                            account.getType() == 7 ||
                            account.getType() == 11 ||
                            account.getType() == 12 ||
                            account.getType() == 17 ||
                            account.getType() == 18)
                    )
            {
                if(!colorIndexes.contains(account.getColorIndex()))
                {
                    colorIndexes.add(account.getColorIndex());
                }
                if(currentColorIndex == account.getColorIndex())
                {
                    count++;
                }
            }
        }
        currentColorCount = count;

        // Handles clicks on every swatch. It first returns the previously highlighted swatch to
        // its unselected look, then highlights the clicked one. Both halves follow the same
        // three-way rule: the edited item's own colour shows an icon only when another account
        // shares it, any other taken colour shows its account's icon, and a free colour shows a
        // plain swatch.
        View.OnClickListener colorClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Null before any swatch is highlighted, for example when currentColorIndex
                // matched no grid position.
                if(mSelectedColorIV != null)
                {
                    int currentTag = (Integer)mSelectedColorIV.getTag();

                    if(currentTag+1 == currentColorIndex)
                    {
                        if(currentColorCount > 1)
                        {
                            Account account = getAccountByColorIndex(currentTag+1);
                            int drawableId = Account.getResourceId(account);
                            mSelectedColorIV.setImageDrawable(getFilledEmojiDrawableUnselect(context, colors[currentTag], drawableId, codePoint));
                        }
                        else
                        {
                            mSelectedColorIV.setImageDrawable(getFilledEmojiDrawableUnselect(context, colors[currentTag], codePoint));
                        }
                    }
                    else if(colorIndexes.contains(currentTag+1))
                    {
                        Account account = getAccountByColorIndex(currentTag+1);
                        int drawableId = Account.getResourceId(account);
                        mSelectedColorIV.setImageDrawable(getFilledEmojiDrawableUnselect(context, colors[currentTag], drawableId, codePoint));
                    }
                    else
                    {
                        mSelectedColorIV.setImageDrawable(getFilledEmojiDrawableUnselect(context, colors[currentTag], codePoint));
                    }
                }

                // The click lands on the inflated item root, so the swatch ImageView holding the
                // position tag is looked up inside it.
                mSelectedColorIV = (ImageView)view.findViewById(R.id.iconIV);
                Integer colorIndex = (Integer)mSelectedColorIV.getTag();

                // A circular reveal needs API 21 and fails on a view that is not attached, so both
                // are checked. It grows from the centre with a radius from 0 to the view's height.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSelectedColorIV.isAttachedToWindow())
                {
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(mSelectedColorIV,
                                    mSelectedColorIV.getWidth()/2,
                                    mSelectedColorIV.getHeight()/2,
                                    0,
                                    mSelectedColorIV.getHeight());
                    anim.start();
                }

                if(colorIndex+1 == currentColorIndex)
                {
                    if(currentColorCount > 1)
                    {
                        Account account = getAccountByColorIndex(colorIndex+1);

                        int drawableId = Account.getResourceId(account);

                        mSelectedColorIV.setImageDrawable(getFilledEmojiDrawableSelect(context, colors[colorIndex], drawableId, codePoint));
                    }
                    else
                    {
                        mSelectedColorIV.setImageDrawable(getFilledEmojiDrawableSelect(context, colors[colorIndex], codePoint));
                    }
                }
                else if(colorIndexes.contains(colorIndex+1))
                {
                    Account account = getAccountByColorIndex(colorIndex+1);
                    int drawableId = Account.getResourceId(account);
                    mSelectedColorIV.setImageDrawable(getFilledEmojiDrawableSelect(context, colors[colorIndex], drawableId, codePoint));
                }
                else
                {
                    mSelectedColorIV.setImageDrawable(getFilledEmojiDrawableSelect(context, colors[colorIndex], codePoint));
                }
            }
        };

        // Builds the grid in array order. The position equal to currentColorIndex - 1 starts
        // highlighted and becomes mSelectedColorIV, so pressing OK without a click confirms the
        // current colour; for example, currentColorIndex 3 preselects position 2.
        for(int i=0; i < colors.length; i++)
        {
            View colorItemView = inflater.inflate(R.layout.category_color_grid_item, null);
            ImageView colorIV = (ImageView)colorItemView.findViewById(R.id.iconIV);

            if(i == currentColorIndex -1)
            {
                mSelectedColorIV = colorIV;

                if(colorIndexes.contains(i+1) && currentColorCount > 1)
                {
                    Account account = getAccountByColorIndex(i+1);
                    int drawableId = Account.getResourceId(account);
                    colorIV.setImageDrawable(getFilledEmojiDrawableSelect(context, colors[i], drawableId, codePoint));
                }
                else
                {
                    colorIV.setImageDrawable(getFilledEmojiDrawableSelect(context, colors[i], codePoint));
                }
            }
            else
            {
                if(colorIndexes.contains(i+1))
                {
                    Account account = getAccountByColorIndex(i+1);
                    int drawableId = Account.getResourceId(account);
                    colorIV.setImageDrawable(getFilledEmojiDrawableUnselect(context, colors[i], drawableId, codePoint));
                }
                else
                {
                    colorIV.setImageDrawable(getFilledEmojiDrawableUnselect(context, colors[i], codePoint));
                }
            }

            // The tag is the 0-based position, read back by the click handler and the OK button.
            colorIV.setTag(i);
            // The listener sits on the item root rather than the ImageView, which is why onClick
            // looks the ImageView up again.
            colorItemView.setOnClickListener(colorClickListener);
            mGridLayout.addView(colorItemView);
        }

        final Button cancelB = (Button)mView.findViewById(R.id.cancelB);
        final Button okB = (Button)mView.findViewById(R.id.okB);

        builder.setView(mView);
        // show() creates and displays the dialog. The button listeners below are attached
        // afterwards and capture the returned dialog to dismiss it.
        final AlertDialog mSelectColorDialog = builder.show();

        // Clearing the static field on every dismissal, including back press and outside touch,
        // keeps the next dialog from starting with a view left over from this one.
        mSelectColorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mSelectedColorIV = null;
            }
        });

        cancelB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedColorIV = null;
                mSelectColorDialog.dismiss();
            }
        });

        okB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is read before the field is cleared. The listener is called only when a
                // swatch is highlighted, and the dialog closes either way.
                if(mSelectedColorIV != null)
                {
                    Integer colorIndex = (Integer)mSelectedColorIV.getTag();
                    mSelectedColorIV = null;

                    listener.OnColorIndexCHange(colorIndex);
                }

                mSelectColorDialog.dismiss();
            }
        });
    }

    /**
     * Colour picker for one category. Swatches are the resolved colours of accented_colors, and
     * their tags hold colour ints. Colours already used by other user-created categories show that
     * category's own icon drawable, and the edited category's colour starts highlighted. The
     * chosen colour int reaches listener on OK.
     */
    public static void showCategoryColorPickerDialog(final Context context, String category, final OnCategoryColorChangeListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ItemActionDialogStyle);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View mView = inflater.inflate(R.layout.category_color_picker, null);
        final GridLayout mGridLayout = (GridLayout) mView.findViewById(R.id.colorGL);
        final int codePoint = " ".codePointAt(0);
        int selectedColor =-1;
        final ArrayList<Integer> mCategoryColors = new ArrayList<>();
        final ArrayList<CategoryInfo> mCategoryInfos = new ArrayList<>();

        // Same restore-then-highlight flow as the account picker, keyed by colour value. A colour
        // held by another category is drawn through that CategoryInfo's select or unselect
        // drawables; a free colour is drawn as a plain swatch.
        View.OnClickListener colorClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(mSelectedCategoryColor != null)
                {
                    int currentTag = (Integer)mSelectedCategoryColor.getTag();
                    if(mCategoryColors.contains(currentTag))
                    {
                        CategoryInfo categoryInfo = getCategoryByColor(mCategoryInfos, currentTag);
                        mSelectedCategoryColor.setImageDrawable(categoryInfo.getFilledEmojiDrawableUnselect(context, categoryInfo.getColor(), categoryInfo.getCategory()));
                    }
                    else
                    {
                        mSelectedCategoryColor.setImageDrawable(getFilledEmojiDrawableUnselect(context, currentTag, codePoint));
                    }
                }

                mSelectedCategoryColor = (ImageView)view.findViewById(R.id.iconIV);
                Integer colorIIndex = (Integer)mSelectedCategoryColor.getTag();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSelectedCategoryColor.isAttachedToWindow())
                {
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(mSelectedCategoryColor,
                                    mSelectedCategoryColor.getWidth()/2,
                                    mSelectedCategoryColor.getHeight()/2,
                                    0,
                                    mSelectedCategoryColor.getHeight());
                    anim.start();
                }

                if(mCategoryColors.contains(colorIIndex))
                {
                    CategoryInfo category = getCategoryByColor(mCategoryInfos, colorIIndex);
                    mSelectedCategoryColor.setImageDrawable(category.getFilledEmojiDrawableSelect(context, category.getColor(), category.getCategory()));
                }
                else
                {
                    mSelectedCategoryColor.setImageDrawable(getFilledEmojiDrawableSelect(context, colorIIndex, codePoint));
                }
            }
        };

        // Each stored entry has the form name#colour and is split at the last '#', so names may
        // contain '#' themselves; "a#b#-5" gives the name "a#b" and the colour -5. The part after
        // the '#' must parse as an int, or parseInt throws. A null set leaves both lists empty, so
        // every swatch is plain.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> userCategories = prefs.getStringSet("Pref-UserCreatedCategories", null);
        String[] walnutCategoryArray = context.getResources().getStringArray(R.array.category);
        List<String> walnutCategoryList = new ArrayList<>(Arrays.asList(walnutCategoryArray));
        if(userCategories != null)
        {
            for(String userCategory : userCategories)
            {
                int spacerIndex = userCategory.lastIndexOf("#");
                String categoryStr = userCategory.substring(0, spacerIndex);
                int color = Integer.parseInt(userCategory.substring(spacerIndex+1));
                // The edited category's entry goes into mCategoryInfos and fixes selectedColor,
                // but its colour is not added to mCategoryColors. Its own swatch is therefore not
                // drawn as taken unless another category shares that colour.
                if(TextUtils.equals(categoryStr, category))
                {
                    CategoryInfo categoryInfo;
                    // Names found in the R.array.category resource build built-in infos; all other
                    // names build custom ones.
                    if(walnutCategoryList.contains(categoryStr))
                    {
                        categoryInfo = CategoryInfo.newInstanceWalnut(context, categoryStr, color);
                    }
                    else
                    {
                        categoryInfo = CategoryInfo.newInstanceCustom(context, categoryStr, color);
                    }
                    mCategoryInfos.add(categoryInfo);
                    selectedColor = color;
                }
                else if(!mCategoryColors.contains(color))
                {
                    mCategoryColors.add(color);

                    CategoryInfo categoryInfo;
                    if(walnutCategoryList.contains(categoryStr))
                    {
                        categoryInfo = CategoryInfo.newInstanceWalnut(context, categoryStr, color);
                    }
                    else
                    {
                        categoryInfo = CategoryInfo.newInstanceCustom(context, categoryStr, color);
                    }
                    mCategoryInfos.add(categoryInfo);
                }
            }
        }

        // selectedColor stays -1 when the edited category has no stored entry. In that case no
        // swatch starts highlighted unless an accent resolves to -1, which is opaque white.
        for(int i=0; i < accented_colors.length; i++)
        {
            View colorItemView = inflater.inflate(R.layout.category_color_grid_item, null);
            ImageView colorIV = (ImageView)colorItemView.findViewById(R.id.iconIV);

            if(context.getResources().getColor(accented_colors[i]) == selectedColor)
            {
                CategoryInfo categoryInfo;
                int color = context.getResources().getColor(accented_colors[i]);
                if(mCategoryColors.contains(color))
                {
                    categoryInfo = getCategoryByColor(mCategoryInfos, color);
                    colorIV.setImageDrawable(categoryInfo.getFilledEmojiDrawableSelect(context, categoryInfo.getColor(), categoryInfo.getCategory()));
                }
                else
                {
                    colorIV.setImageDrawable(getFilledEmojiDrawableSelect(context, color,  codePoint));
                }

                mSelectedCategoryColor = colorIV;
            }
            else
            {
                CategoryInfo categoryInfo;
                int color = context.getResources().getColor(accented_colors[i]);
                if(mCategoryColors.contains(color))
                {
                    categoryInfo = getCategoryByColor(mCategoryInfos, color);
                    colorIV.setImageDrawable(categoryInfo.getFilledEmojiDrawableUnselect(context, categoryInfo.getColor(), categoryInfo.getCategory()));
                }
                else
                {
                    colorIV.setImageDrawable(getFilledEmojiDrawableUnselect(context, color, codePoint));
                }
            }

            // The tag is the colour value itself, so OK reports a colour rather than a position.
            colorIV.setTag(context.getResources().getColor(accented_colors[i]));
            colorItemView.setOnClickListener(colorClickListener);
            mGridLayout.addView(colorItemView);
        }

        final Button cancelB = (Button)mView.findViewById(R.id.cancelB);
        final Button okB = (Button)mView.findViewById(R.id.okB);

        builder.setView(mView);
        final AlertDialog mSelectColorDialog = builder.show();

        // Cancel clears the highlight before closing, so the static field keeps no view from this
        // dialog.
        cancelB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedCategoryColor = null;
                mSelectColorDialog.dismiss();
            }
        });

        okB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the colour tag, clears the field, then notifies the listener. With nothing
                // highlighted, the dialog simply closes.
                if(mSelectedCategoryColor != null)
                {
                    Integer colorIndex = (Integer)mSelectedCategoryColor.getTag();
                    mSelectedCategoryColor = null;
                    listener.OnCategoryColorChange(colorIndex);
                }

                mSelectColorDialog.dismiss();
            }
        });
    }

    /**
     * Linear search that returns the first info whose colour equals the given value. The callers
     * pass colour ints taken from swatch tags. It returns null when the list is null or nothing
     * matches.
     */
    private static CategoryInfo getCategoryByColor(ArrayList<CategoryInfo> categoryInfos, int colorIndex)
    {
        if(categoryInfos != null)
        {
            for (CategoryInfo categoryInfo : categoryInfos)
            {
                if(categoryInfo.getColor() == colorIndex)
                {
                    return categoryInfo;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first account in the app's list whose stored 1-based colour index matches and
     * whose type is one of the listed codes, or null when none does.
     */
    private static Account getAccountByColorIndex(int colorIndex)
    {
        for(Account account : WalnutApp.getInstance().getAccounts())
        {
              if(account.getColorIndex() == colorIndex &&
                    (account.getType() == 2 ||
                                account.getType() == 3 ||
                                account.getType() == 1 ||
                                account.getType() == 4 ||
                                account.getType() == 7 ||
                                account.getType() == 11 ||
                                account.getType() == 12 ||
                                account.getType() == 17 ||
                                account.getType() == 18)
                  )
              {
                  return account;
              }
        }
        return null;
    }

    /**
     * Callers must pass a non-empty name: getCategoryInfo returns null for null or empty names,
     * and this method and the three below dereference the result directly.
     */
    public static int getCategoryColor(Context context, String category)
    {
        CategoryInfo categoryInfo =  getCategoryInfo(context, category);
        return categoryInfo.getColor();
    }

    /**
     * Uses the same lookup as getCategoryColor; the drawable and bitmap variants differ only in
     * which CategoryInfo builder they call.
     */
    public static Drawable getCategoryDrawableFilled(Context context, String category)
    {
        CategoryInfo categoryInfo =  getCategoryInfo(context, category);
        return categoryInfo.getDrawableFilled(context);
    }

    public static Drawable getCategoryDrawableRing(Context context, String category)
    {
        CategoryInfo categoryInfo =  getCategoryInfo(context, category);
        return categoryInfo.getDrawableRing(context);
    }

    public static Bitmap getCategoryBitmapFilled(Context context, String category)
    {
        CategoryInfo categoryInfo =  getCategoryInfo(context, category);
        return categoryInfo.getBitmapFilled(context);
    }


    /**
     * Lazily built, process-wide CategoryInfo for "other", reused by every later lookup that
     * misses it in the loaded map. The Context from the first such call is the one used to build
     * it.
     */
    private static CategoryInfo noCategory = null;
    /**
     * Looks the name up in the map returned by loadAllCategories. On a miss, "other" returns the
     * cached fallback without storing anything. Any other non-empty name is passed to
     * addNewCategoryToPref with a random accent colour, and whatever that returns becomes the
     * result. Null or empty names return null.
     */
    public static CategoryInfo getCategoryInfo(Context context, String category)
    {
        CategoryInfo categoryInfo = WalnutApp.getInstance().loadAllCategories().get(category);
        if(categoryInfo == null && !TextUtils.isEmpty(category))
        {
            if(category.equals("other"))
            {
                if(noCategory == null)
                {
                    noCategory = CategoryInfo.newInstanceWalnut(context, "other", CategoryInfo.getCategoryColor(context, "other"));
                }
                return noCategory;
            }

            // nextInt(length) yields a value from 0 to length - 1, always a valid position in
            // accented_colors.
            Random random = new Random();
            int color = context.getResources().getColor(accented_colors[(random.nextInt(accented_colors.length))]);
            categoryInfo = WalnutApp.getInstance().addNewCategoryToPref(category, color);
        }
        return categoryInfo;
    }

    /**
     * The drawables stacked in order, the first at the bottom.
     */
    public static Drawable getMergedDrawable(Context context, int[] drawableIds)
    {
        // An empty array yields a LayerDrawable with no layers.
        Drawable[] layers = new Drawable[drawableIds.length];
        for (int i = 0; i < drawableIds.length; i++) {
            layers[i] = context.getResources().getDrawable(drawableIds[i]);
        }
        return new LayerDrawable(layers);
    }

    /**
     * Wraps the drawable for DrawableCompat tinting. mutate() gives it its own state first, so the
     * tint does not spread to other drawables loaded from the same resource. colorId is a colour
     * value, not a resource id.
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, int colorId)
    {
        Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(drawableId));
        DrawableCompat.setTint(drawable.mutate(), colorId);
        return drawable;
    }

    /**
     * Coloured background shape under an icon that is inset on all four sides, the same stack
     * getFilledDrawableWithPadding builds. padding is in dp and is rounded to the nearest pixel: 8
     * dp gives (int)(16 + 0.5) = 16 at density 2.0 and 12 at density 1.5.
     */
    public static Drawable getFilledSenderDrawable(Context context, int drawableId, int colorId, int padding)
    {
        GradientDrawable backgroundDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.sender_bg_drawable);
        // SRC_ATOP paints colorId only over the shape's opaque pixels, so the shape keeps its
        // outline.
        backgroundDrawable.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);
        Drawable backgroundImg = context.getResources().getDrawable(drawableId).mutate();

        final float scale = context.getResources().getDisplayMetrics().density;
        int padding_ = (int) (padding*scale + 0.5f);

        Drawable[] layers = new Drawable[2];
        layers[0] = backgroundDrawable;
        layers[1] = backgroundImg;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, padding_, padding_, padding_, padding_);
        return layerDrawable;
    }

    /**
     * Coloured background plus icon with no inset, so the icon fills the full bounds of the stack.
     */
    public static Drawable getFilledDrawable(Context context, int drawableId, int colorId)
    {
        GradientDrawable backgroundDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.sender_bg_drawable);
        backgroundDrawable.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);
        Drawable backgroundImg = context.getResources().getDrawable(drawableId).mutate();

        Drawable[] layers = new Drawable[2];
        layers[0] = backgroundDrawable;
        layers[1] = backgroundImg;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        return layerDrawable;
    }

    /**
     * Builds the same two-layer stack as getFilledSenderDrawable, with the icon inset by padding
     * dp on each side.
     */
    public static Drawable getFilledDrawableWithPadding(Context context, int drawableId, int colorId, int padding)
    {
        GradientDrawable backgroundDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.sender_bg_drawable);
        backgroundDrawable.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);
        Drawable backgroundImg = context.getResources().getDrawable(drawableId).mutate();

        final float scale = context.getResources().getDisplayMetrics().density;
        int padding_ = (int) (padding*scale + 0.5f);

        Drawable[] layers = new Drawable[2];
        layers[0] = backgroundDrawable;
        layers[1] = backgroundImg;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, padding_, padding_, padding_, padding_);
        return layerDrawable;
    }

    /**
     * Three layers, bottom to top: the coloured background, the icon without inset, then an
     * untinted ring drawn over both.
     */
    public static Drawable getFilledDrawableWithRing(Context context, int drawableId, int colorId)
    {
        Drawable ringDrawable = context.getResources().getDrawable(R.drawable.primary_ring_no_fill_drawable);
        GradientDrawable backgroundDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.sender_bg_drawable);
        backgroundDrawable.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);
        Drawable backgroundImg = context.getResources().getDrawable(drawableId).mutate();

        Drawable[] layers = new Drawable[3];
        layers[0] = backgroundDrawable;
        layers[1] = backgroundImg;
        layers[2] = ringDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        return layerDrawable;
    }

    /**
     * Like getFilledDrawable, but on the puck_drawable_solid shape instead of the sender
     * background.
     */
    public static Drawable getFilledDrawablePuck(Context context, int drawableId, int colorId)
    {
        GradientDrawable backgroundDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.puck_drawable_solid);
        backgroundDrawable.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);
        Drawable backgroundImg = context.getResources().getDrawable(drawableId).mutate();

        Drawable[] layers = new Drawable[2];
        layers[0] = backgroundDrawable;
        layers[1] = backgroundImg;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        return layerDrawable;
    }

    // tint of ring is also set.
    public static Drawable getRingDrawable(Context context, int drawableId, int colorId, boolean isRingFilled)
    {
        // The filter is set on the whole LayerDrawable, so it reaches the icon layer as well as
        // the ring. isRingFilled chooses between the solid and the outline ring resource, and the
        // ring sits below the icon.
        GradientDrawable ringDrawable = (GradientDrawable) context.getResources().getDrawable(isRingFilled ?R.drawable.primary_ring_solid_no_fill_drawable:R.drawable.primary_ring_no_fill_drawable);
        Drawable backgroundImg = context.getResources().getDrawable(drawableId).mutate();

        Drawable[] layers = new Drawable[2];
        layers[0] = ringDrawable;
        layers[1] = backgroundImg;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);
        return layerDrawable;
    }

    public static Drawable getFilledATMDrawable(Context context) {
        // Uses position 13 of accented_colors (R.color.accent10), resolved to a colour, as the ATM
        // icon background.
        int drawableId = R.drawable.atm;
        int colorId = context.getResources().getColor(accented_colors[13]);
        return getFilledDrawable(context, drawableId, colorId);
    }

    /**
     * Coloured background with a white text layer drawing the code point, plus the untinted ring
     * on top only when isSelected. Character.toChars turns a supplementary code point into a
     * surrogate pair and throws IllegalArgumentException for an invalid one.
     */
    public static Drawable getFilledEmojiDrawable(Context context, int colorId, int codePoint, boolean isSelected)
    {
        Drawable ringDrawable = context.getResources().getDrawable(R.drawable.primary_ring_no_fill_drawable);
        GradientDrawable backgroundDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.sender_bg_drawable);
        backgroundDrawable.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);


        char[] chars = Character.toChars(codePoint);
        CategoryInfo.TextDrawable drawable = new CategoryInfo.TextDrawable(context.getResources(), String.valueOf(chars), Color.WHITE);
        Drawable backgroundImg = drawable;

        Drawable[] layers;
        if(isSelected)
        {
            layers = new Drawable[3];
            layers[0] = backgroundDrawable;
            layers[1] = backgroundImg;
            layers[2] = ringDrawable;
        }
        else
        {
            layers = new Drawable[2];
            layers[0] = backgroundDrawable;
            layers[1] = backgroundImg;
        }

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        return layerDrawable;
    }

    /**
     * Unselected-only form of the builder above: background and text, with no ring.
     */
    public static Drawable getFilledEmojiDrawable(Context context, int colorId, int codePoint)
    {
        GradientDrawable backgroundDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.sender_bg_drawable);
        backgroundDrawable.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);


        char[] chars = Character.toChars(codePoint);
        CategoryInfo.TextDrawable drawable = new CategoryInfo.TextDrawable(context.getResources(), String.valueOf(chars), Color.WHITE);
        Drawable backgroundImg = drawable;

        Drawable[] layers;
        layers = new Drawable[2];
        layers[0] = backgroundDrawable;
        layers[1] = backgroundImg;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        return layerDrawable;
    }

    /**
     * The Select and Unselect wrappers only fix isSelected; their four-argument forms add an icon
     * layer.
     */
    public static Drawable getFilledEmojiDrawableSelect(Context context, int colorId, int codePoint)
    {
        return getFilledEmojiDrawable(context, colorId, codePoint, true);
    }
    public static Drawable getFilledEmojiDrawableSelect(Context context, int colorId, int drawableId, int codePoint)
    {
        return getFilledEmojiDrawable(context, colorId, drawableId, codePoint, true);
    }
    public static Drawable getFilledEmojiDrawableUnselect(Context context, int colorId, int codePoint)
    {
        return getFilledEmojiDrawable(context, colorId, codePoint, false);
    }
    public static Drawable getFilledEmojiDrawableUnselect(Context context, int colorId, int drawableId, int codePoint)
    {
        return getFilledEmojiDrawable(context, colorId, drawableId, codePoint, false);
    }
    /**
     * Like the four-argument builder, but with an icon inset 10 dp on each side, which is 30 px at
     * density 3.0. When selected the layers are background, text, ring and icon, so the icon draws
     * above the ring; when unselected they are background, text and icon. The inset index, 3 or 2,
     * must match the icon's position in each array.
     */
    public static Drawable getFilledEmojiDrawable(Context context, int colorId, int drawableId, int codePoint, boolean isSelected)
    {
        Drawable icon = context.getResources().getDrawable(drawableId);
        Drawable ringDrawable = context.getResources().getDrawable(R.drawable.primary_ring_no_fill_drawable);
        GradientDrawable backgroundDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.sender_bg_drawable);
        backgroundDrawable.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);

        char[] chars = Character.toChars(codePoint);
        CategoryInfo.TextDrawable drawable = new CategoryInfo.TextDrawable(context.getResources(), String.valueOf(chars), Color.WHITE);
        Drawable backgroundImg = drawable;

        LayerDrawable layerDrawable;
        if(isSelected)
        {
            Drawable[] layers;
            layers = new Drawable[4];
            layers[0] = backgroundDrawable;
            layers[1] = backgroundImg;
            layers[2] = ringDrawable;
            layers[3] = icon;

            layerDrawable = new LayerDrawable(layers);
            {
                final float scale = context.getResources().getDisplayMetrics().density;
                int padding_ = (int) (10 * scale + 0.5f);
                layerDrawable.setLayerInset(3, padding_, padding_, padding_, padding_);
            }
        }
        else
        {
            Drawable[] layers;
            layers = new Drawable[3];
            layers[0] = backgroundDrawable;
            layers[1] = backgroundImg;
            layers[2] = icon;

            layerDrawable = new LayerDrawable(layers);
            {
                final float scale = context.getResources().getDisplayMetrics().density;
                int padding_ = (int) (10 * scale + 0.5f);
                layerDrawable.setLayerInset(2, padding_, padding_, padding_, padding_);
            }
        }

        return layerDrawable;
    }

    public static Drawable getOverlayDrawable(Context context, Drawable drawable)
    {
        // Draws the category_overlay_drawable resource on top of the given drawable, with both
        // layers sharing the LayerDrawable's bounds.
        Drawable overlayDrawable = context.getResources().getDrawable(R.drawable.category_overlay_drawable);

        Drawable[] layers = new Drawable[2];
        layers[0] = drawable;
        layers[1] = overlayDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        return layerDrawable;
    }

    /**
     * Builds a fixed-size drawable for an ImageSpan. A ringColor of Integer.MIN_VALUE means no
     * ring, and the tinted icon is the only layer; any other value puts the icon over
     * cards_grid_ring_textview_bg. Here padding is used as raw pixels, unlike the dp conversions
     * above.
     */
    public static Drawable getImageSpanDrawable(Context context, int drawableId, int colorId, int drawableSize, int padding, int ringColor) {

        Drawable tintedDrawable = getTintedDrawable(context, drawableId, colorId);
        LayerDrawable layerDrawable;
        if (ringColor != Integer.MIN_VALUE)
        {
            GradientDrawable backgroundDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.cards_grid_ring_textview_bg);
            layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable, tintedDrawable});
            layerDrawable.setLayerInset(1, padding, padding, padding, padding);
        }
        else
        {
            layerDrawable = new LayerDrawable(new Drawable[]{tintedDrawable});
            layerDrawable.setLayerInset(0, padding, padding, padding, padding);
        }
        // ImageSpan sizes and draws the span from the drawable's bounds, so they have to be set
        // here.
        layerDrawable.setBounds(0, 0, drawableSize, drawableSize);
        return layerDrawable;
    }

    /**
     * Returns replacementText with the characters from start to end drawn as the icon. start and
     * end must lie within the text, or setSpan throws. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either edge outside the span.
     */
    public static SpannableString getSpannableString(Context context, int drawableId, int colorId, int drawableSize, int padding, String replacementText, int start, int end, int ringColor)
    {
        Drawable metallicCard = WalnutResourceFactory.getImageSpanDrawable(context,
                drawableId,
                colorId,
                drawableSize,
                padding,
                ringColor);
        ImageSpan imageSpan = new ImageSpan(metallicCard);
        SpannableString spannableString = new SpannableString(replacementText);
        spannableString.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * A BitmapDrawable returns its backing bitmap as is, so changes to that bitmap show in the
     * drawable too. Any other drawable is drawn into a new ARGB_8888 bitmap at its intrinsic size,
     * using 48 dp for a dimension that is not positive, as shape and colour drawables report -1.
     * At density 3.0, 48 dp is 144 px.
     */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int fixedSize =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());

        int width = drawable.getIntrinsicWidth();
        width = width > 0 ? width : fixedSize;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : fixedSize;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw; otherwise the drawable paints into whatever bounds
        // it last had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Width and height are in dp and are truncated to pixels: 24 dp at density 2.625 gives 63 px.
     * The drawable is stretched to fill the bitmap, and its bounds stay changed afterwards.
     */
    public static Bitmap drawableToBitmapWithSize(Context context, Drawable drawable, int width, int height) {

        int widthInPixels =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
                context.getResources().getDisplayMetrics());

        int heightInPixels =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                context.getResources().getDisplayMetrics());


        Bitmap bitmap = Bitmap.createBitmap(widthInPixels, heightInPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Shortcut that writes to the external cache directory.
     */
    public static File copyDrawableToCache(Context context, String walnutAssetId, int drawable) {
        return copyDrawableToCache(context, walnutAssetId, drawable, true);
    }

        /**
         * Decodes the drawable resource and writes it as walnutAssetId.jpeg at quality 100,
         * replacing any existing file. Failures are printed, not thrown, and the File is returned
         * either way. If decodeResource returns null, compress throws inside the try, and the file
         * is left empty because the stream has already created it.
         */
        public static File copyDrawableToCache(Context context, String walnutAssetId, int drawable, boolean isExternalFile) {
        // copy the asset into a temp cache file
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
        File imageFile;
        if(isExternalFile)
        {
            imageFile = new File(context.getExternalCacheDir(), walnutAssetId + ".jpeg");
        }
        else
        {
            imageFile = new File(context.getCacheDir(),walnutAssetId + ".jpeg");
        }

        // The old file is deleted first, although FileOutputStream would also truncate it.
        if (imageFile.exists())
        {
            Log.d(TAG, "Cache file exists, deleting " + imageFile.getAbsolutePath());
            imageFile.delete();
        }

        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(imageFile);
            Log.d(TAG, "Writing drawable to file:" + imageFile.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the file descriptor even when compress fails.
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return imageFile;
    }

    /**
     * Shortcut that writes to the external cache directory.
     */
    public static File copyBitmapToCache(Context context, String walnutAssetId, Bitmap bitmap) {
        return copyBitmapToCache(context, walnutAssetId, bitmap, true);
    }

    /**
     * Same as copyDrawableToCache, but for a bitmap supplied by the caller. The bitmap is
     * compressed but not recycled, so the caller keeps ownership of it.
     */
    public static File copyBitmapToCache(Context context, String walnutAssetId, Bitmap bitmap, boolean isExternalFile) {
        // copy the asset into a temp cache file
        File imageFile;
        if(isExternalFile)
        {
            imageFile = new File(context.getExternalCacheDir(), walnutAssetId + ".jpeg");
        }
        else
        {
            imageFile = new File(context.getCacheDir(),walnutAssetId + ".jpeg");
        }

        if (imageFile.exists()) {
            Log.d(TAG, "Cache file exists, deleting " + imageFile.getAbsolutePath());
            imageFile.delete();
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imageFile);
            Log.d(TAG, "Writing drawable to file:" + imageFile.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            Log.d(TAG, "Done writing drawable to file:" + imageFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imageFile;
    }


    /**
     * Shortcut that writes to the external cache directory.
     */
    public static File copyGifToCache(Context context, String walnutAssetId, GifDrawable gifDrawable) {
        return copyGifToCache(context, walnutAssetId, gifDrawable, true);
    }

    /**
     * Writes the raw encoded GIF bytes held by the GifDrawable to walnutAssetId.gif in the chosen
     * cache, without re-encoding them. Errors are printed, and the File is returned regardless.
     */
    public static File copyGifToCache(Context context, String walnutAssetId, GifDrawable gifDrawable, boolean isExternalFile) {
        // copy the asset into a temp cache file
        File imageFile;
        if(isExternalFile)
        {
            imageFile = new File(context.getExternalCacheDir(), walnutAssetId + ".gif");
        }
        else
        {
            imageFile = new File(context.getCacheDir(),walnutAssetId + ".gif");
        }

        if (imageFile.exists()) {
            Log.d(TAG, "Cache file exists, deleting " + imageFile.getAbsolutePath());
            imageFile.delete();
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imageFile);
            Log.d(TAG, "Writing drawable to file:" + imageFile.getAbsolutePath());
            fileOutputStream.write(gifDrawable.getData());
            Log.d(TAG, "Done writing drawable to file:" + imageFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imageFile;
    }

    /**
     * Renders a share card for a visit count at a location into a bitmap through
     * loadBitmapFromView. The icon tiers are: exactly 1 shows the car, up to 5 the adjust icon, 6
     * to 10 the up arrow, and above 10 the award; 0 or negative counts fall into the up-to-5 tier.
     * locationString must be non-null and is upper-cased in the default locale.
     */
    public static Bitmap getNthVisitImage(Context context, int visitCount, String locationString, long startDate)
    {
        TextView countTV, visitTV, locationTV;
        ImageView locationIconIV;
        // The layout is inflated without a parent, so its root layout params are dropped; the
        // fixed-width measure in loadBitmapFromView supplies the size instead.
        View countView = LayoutInflater.from(context).inflate(R.layout.nth_visit_image, null);
        countTV = (TextView) countView.findViewById(R.id.countTV);
        visitTV = (TextView) countView.findViewById(R.id.visitsTV);
        locationTV = (TextView) countView.findViewById(R.id.locationTV);
        locationIconIV = (ImageView) countView.findViewById(R.id.locationIconIV);

        // Exactly 1 takes the singular label; every other count, 0 included, takes the plural.
        if(visitCount == 1)
            visitTV.setText("visit");
        else
            visitTV.setText("visits");

        if(visitCount == 1)
            locationIconIV.setImageResource(R.drawable.car);
        else if(visitCount <= 5)
            locationIconIV.setImageResource(R.drawable.ic_adjust_black_24dp);
        else if(visitCount <= 10)
            locationIconIV.setImageResource(R.drawable.up_arrow);
        else
            locationIconIV.setImageResource(R.drawable.award);


        // Appending "" turns the int into its decimal text.
        countTV.setText(visitCount + "");

        locationTV.setText("at " + locationString.toUpperCase());
        return loadBitmapFromView(context, countView);
    }

    /**
     * Renders the newer card style with a background colour, the place and an offer icon, then
     * rasterises it. An empty or null orderId hides its TextView with INVISIBLE, which keeps its
     * space in the layout, unlike GONE.
     */
    public static Bitmap getNthVisitNewImage(Context context, String place, String orderId, int offerIcon, int color)
    {
        View countView = LayoutInflater.from(context).inflate(R.layout.nth_visit_new, null);
        TextView placeTv = (TextView) countView.findViewById(R.id.place_tv);
        TextView orderIdTV = (TextView) countView.findViewById(R.id.order_id_tv);
        ImageView offerIconIv = (ImageView) countView.findViewById(R.id.offer_icon_iv);
        countView.setBackgroundColor(color);

        placeTv.setText(place);
        if (TextUtils.isEmpty(orderId))
            orderIdTV.setVisibility(View.INVISIBLE);
        else
            orderIdTV.setText(orderId);
        offerIconIv.setImageResource(offerIcon);
        return loadBitmapFromView(context, countView);
    }

    /**
     * Returns the inflated view itself, not a bitmap. A positive expense within dailyLimit shows
     * thumbs up and one above it shows thumbs down; expense 500 with a limit of 400 gives thumbs
     * down. A zero or negative expense switches to the arrow and notification images instead.
     */
    public static View getDialySummaryImage(Context context, int color, double dailyLimit, double expense, double monthOverallTxSum, String title)
    {
        View countView = LayoutInflater.from(context).inflate(R.layout.daily_spend_img, null);
        ImageView bgIV = (ImageView) countView.findViewById(R.id.dailSpendBgIV);
        ImageView statusIV = (ImageView) countView.findViewById(R.id.dailSpendStatusIV);
        TextView spentTV = (TextView) countView.findViewById(R.id.dailSpendTitleTV);
        TextView totalTV = (TextView) countView.findViewById(R.id.dailyTotalSpendTV);

        TextView dateTV = (TextView) countView.findViewById(R.id.dailyDateTV);
        dateTV.setText(title);

        spentTV.setText(WalnutApp.getInstance().getAbsoluteAmountFormat().format(expense));
        totalTV.setText("This month : " + WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat().format(monthOverallTxSum));

        if(expense > 0)
        {
            if(expense <= dailyLimit)
                statusIV.setImageResource(R.drawable.thumps_up);
            else
                statusIV.setImageResource(R.drawable.thumps_down);
            bgIV.setImageResource(R.drawable.summary_footer2);
        }
        else
        {
            statusIV.setImageResource(R.drawable.ic_keyboard_arrow_right_white_24dp);
            bgIV.setImageResource(R.drawable.ic_notification);
        }


        countView.setBackgroundColor(color);
        return countView;
    }

    /**
     * Measures the view at exactly 400 dp wide with unconstrained height, allocates a bitmap of
     * the measured size, then lays out and draws into it. On OutOfMemoryError it remeasures at 200
     * dp and tries once more; a second OutOfMemoryError propagates to the caller.
     */
    public static Bitmap loadBitmapFromView(Context context, View view) {

        int widthSpec = View.MeasureSpec.makeMeasureSpec((int) Util.dpToPx(context, 400),
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        view.measure(widthSpec, heightSpec);
        Bitmap returnedBitmap = null;
        try {
            returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // retry at half the width
            widthSpec = View.MeasureSpec.makeMeasureSpec((int) Util.dpToPx(context, 200),
                    View.MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);
            returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas c = new Canvas(returnedBitmap);
        // layout() must come after measure and before draw, so the children have positions when
        // the view is drawn.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(c);

        return returnedBitmap;
    }

    /**
     * Returns a MediaStore content URI for the file. If an external image row's DATA column equals
     * the absolute path, its id is used; id 42 gives EXTERNAL_CONTENT_URI/42. Otherwise a new row
     * is inserted when the file exists, and null is returned when it does not. The cursor is
     * closed on every path where one was returned.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        }
        else
        {
            if(cursor != null)
            {
                cursor.close();
            }

            if (imageFile.exists())
            {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);

                // The URI of the newly inserted row becomes the result; insert itself may return
                // null.
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            else
            {
                return null;
            }
        }
    }
}
