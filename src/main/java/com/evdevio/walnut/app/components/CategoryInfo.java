/*
 * Describes a spending category, either built-in or user-created, and builds its icons. Built-in
 * categories map their key string through getCategoryIndex to a slot in the parallel colors and
 * drawables_white tables. User categories draw the first character of their key with TextDrawable
 * over a tinted circle. Instance getters cache the first drawable they build in drawableFilled or
 * drawableRing, while the static helpers stack circles, glyphs and rings with LayerDrawable.
 * storeDefaultCategories rewrites the shared-preferences set of name#color entries so every
 * default category is present, and getCategoryPieColor maps an accent colour to its pie-chart
 * colour by position.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CategoryInfo {
    /**
     * Type codes stored in type; TYPE_WALNUT_CATEGORY selects the resource-table icons, and every
     * other value selects the letter-glyph icons.
     */
    public static int TYPE_WALNUT_CATEGORY = 1;
    public static int TYPE_USER_CATEGORY = 2;

    /**
     * category is the key used for index lookup and for the glyph letter; categoryName is the
     * display name resolved from it.
     */
    private String category;
    private String categoryName;
    /**
     * drawableFilled is shared by getDrawableFilled, getDrawableFilledWithPadding and
     * getTintedDrawableWithSize, so whichever of them runs first decides what the others return;
     * null means not yet built.
     */
    private Drawable drawableFilled, drawableRing;
    /**
     * A resolved ARGB colour rather than a resource id; every generated icon is tinted with it.
     */
    private int color;
    private int type;

    // Pie chart colour for each entry of WalnutResourceFactory.accented_colors
    private static int[] cat_pie_colors = new int[] {
            R.color.cat_pie_color_0,
            R.color.cat_pie_color_1,
            R.color.cat_pie_color_2,
            R.color.cat_pie_color_3,
            R.color.cat_pie_color_4,
            R.color.cat_pie_color_5,
            R.color.cat_pie_color_6,
            R.color.cat_pie_color_7,
            R.color.cat_pie_color_8,
            R.color.cat_pie_color_9,
            R.color.cat_pie_color_10,
            R.color.cat_pie_color_11,
            R.color.cat_pie_color_12,
            R.color.cat_pie_color_13,
            R.color.cat_pie_color_14,
            R.color.cat_pie_color_15,
            R.color.cat_pie_color_16,
            R.color.cat_pie_color_17,
            R.color.cat_pie_color_18};

    // Indexed by getCategoryIndex()
    private static int[] colors = new int[] {
            R.color.category_bills_color,
            R.color.category_transport_color,
            R.color.category_utility_color,
            R.color.category_mobile_color,
            R.color.category_food_color,
            R.color.category_travel_color,
            R.color.category_entertainment_color,
            R.color.category_withdraw_color,
            R.color.category_others_color,
            R.color.category_color_other,
            R.color.category_shopping_color,
            R.color.category_books_color,
            R.color.category_other_color};

    // Indexed by getCategoryIndex()
    public static int[] drawables_white = new int[] {
            R.drawable.ic_category_bills_white,
            R.drawable.ic_category_transport_white,
            R.drawable.ic_category_utility_white,
            R.drawable.ic_category_mobile_white,
            R.drawable.ic_category_food_white,
            R.drawable.ic_category_travel_white,
            R.drawable.ic_theaters_white,
            R.drawable.ic_category_withdraw_white,
            R.drawable.ic_category_others_white,
            R.drawable.ic_category_default_white,
            R.drawable.ic_category_shopping_white,
            R.drawable.ic_category_books_white,
            R.drawable.ic_category_other_white};

    /**
     * Both icon fields start null, so the first getter call builds them from color, category and
     * type.
     */
    public CategoryInfo(String category, String catName, int color, int type) {
        this.color = color;
        this.category = category;
        this.categoryName = catName;
        this.type=type;
        this.drawableFilled=null;
        this.drawableRing=null;
    }

    public static CategoryInfo newInstanceWalnut(Context context, String category, int color) {
        // The display name is looked up from the key, and the built-in type makes icons come from
        // the resource tables.
        return new CategoryInfo(category, WalnutApp.getCategoryName(context, category), color, TYPE_WALNUT_CATEGORY);

    }

    public static CategoryInfo newInstanceCustom(Context context, String category, int color) {
        // Same lookup as newInstanceWalnut, but typed as user-created, so icons show the first
        // character of category.
        return new CategoryInfo(category, WalnutApp.getCategoryName(context, category), color, TYPE_USER_CATEGORY);
    }

    public static CategoryInfo newInstanceNewCategory(Context context, Drawable ringDrawable) {
        String category = context.getResources().getString(R.string.category_add_more);
        // The add-more entry uses its label as both key and name and takes colors[9], the same
        // fallback slot getCategoryIndex returns for unknown names.
        CategoryInfo catInfo = new CategoryInfo(category, category, context.getResources().getColor(colors[9]),
                TYPE_WALNUT_CATEGORY);
        // Presetting the ring means getDrawableRing returns this drawable and never builds one.
        catInfo.setDrawableRing(ringDrawable);
        return catInfo;
    }

    public static int getCategoryColor(Context context, String category) {
        // Unknown names fall back to index 9, so a colour is always found; for example, the
        // shopping string maps to index 10 and category_shopping_color.
        return context.getResources().getColor(colors[getCategoryIndex(context.getResources(), category)]);
    }

    public boolean isCustomCategory() {
        return type==TYPE_USER_CATEGORY;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryName() { return categoryName; }

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    public Drawable getDrawableFilled(Context context) {
        // Built-in types get the white icon on a filled circle; every other type gets the letter
        // glyph.
        if(drawableFilled==null) {
            if(type==TYPE_WALNUT_CATEGORY)
                drawableFilled=getCategoryFilledDrawable(context, color, category);
            else
                drawableFilled=getCustomCategoryFilledDrawable(context, color, category);
        }
        return drawableFilled;
    }

    public Drawable getDrawableFilledWithPadding(Context context, int padding) {
        // The padding only takes effect if this is the first filled getter called on the object,
        // and user categories ignore it.
        if(drawableFilled==null) {
            if(type==TYPE_WALNUT_CATEGORY)
                drawableFilled=getCategoryFilledDrawableWithPadding(context, color, category, padding);
            else
                drawableFilled=getCustomCategoryFilledDrawable(context, color, category);
        }
        return drawableFilled;
    }

    public Drawable getTintedDrawableWithSize(Context context, float size) {
        // For built-in categories size is unused and the icon is tinted instead; for user
        // categories size is the glyph's text size in dp.
        if(drawableFilled==null) {
            if(type==TYPE_WALNUT_CATEGORY)
                drawableFilled=getCategoryTintedDrawable(context, color, category);
            else
                drawableFilled=getCustomCategoryFilledDrawableWithSize(context, color, category, size);
        }
        return drawableFilled;
    }

    /**
     * Builds a fresh drawable on every call without reading or filling the cache, so callers get a
     * separate instance.
     */
    public Drawable getNewDrawableFilled(Context context) {
        if(type==TYPE_WALNUT_CATEGORY)
            return getCategoryFilledDrawable(context, color, category);
        else
            return getCustomCategoryFilledDrawable(context, color, category);
    }

    public Drawable getDrawableRing(Context context) {
        // The ring is cached apart from the filled icon, and setDrawableRing can preset it.
        if(drawableRing==null) {
            if(type==TYPE_WALNUT_CATEGORY)
                drawableRing=getCategoryRingDrawable(context, color, category);
            else
                drawableRing=getCustomCategoryRingDrawable(context, color, category, false);
        }
        return drawableRing;
    }

    public void setDrawableRing(Drawable drawableRing) {
        this.drawableRing=drawableRing;
    }

    public Bitmap getBitmapFilled(Context context) {
        Drawable d;
        int width, height;
        if(type==TYPE_WALNUT_CATEGORY)
            d=getCategoryFilledDrawable(context, color, category);
        else
            d=getCustomCategoryFilledDrawable(context, color, category);
        // Falls back to a 48dp square when the drawable reports no positive intrinsic size; at
        // density 2.0 that is 96 by 96 pixels.
        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        height = width;

        if (d.getIntrinsicWidth() > 0)
            width = d.getIntrinsicWidth();

        if (d.getIntrinsicHeight() > 0)
            height = d.getIntrinsicHeight();

        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        // Bounds must be set before draw, or the drawable paints into an empty rectangle.
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        return mutableBitmap;
    }

    public static int getCategoryIndex(Resources res, String category) {
        // Compares against localized string resources, so keys must match the current locale's
        // strings; anything unmatched, including null, keeps the fallback index 9. The checks are
        // not in index order, but each string maps to one fixed slot in colors and
        // drawables_white.
        int ci = 9;
        if(TextUtils.equals(category,res.getString(R.string.category_bills)))
            ci = 0;
        else if(TextUtils.equals(category,res.getString(R.string.category_mobile)))
            ci = 3;
        else if(TextUtils.equals(category,res.getString(R.string.category_utility)))
            ci = 2;
        else if(TextUtils.equals(category,res.getString(R.string.category_transport)))
            ci = 1;

        else if(TextUtils.equals(category,res.getString(R.string.category_food)))
            ci = 4;
        else if(TextUtils.equals(category,res.getString(R.string.category_travel)))
            ci = 5;
        else if(TextUtils.equals(category,res.getString(R.string.category_entertainment)))
            ci = 6;
        else if(TextUtils.equals(category,res.getString(R.string.category_withdraw)))
            ci = 7;
        else if(TextUtils.equals(category,res.getString(R.string.category_others)))
            ci = 8;

        else if(TextUtils.equals(category,res.getString(R.string.category_shopping)))
            ci = 10;
        else if(TextUtils.equals(category,res.getString(R.string.category_books)))
            ci = 11;
        else if(TextUtils.equals(category,res.getString(R.string.category_other)))
            ci = 12;

        return ci;
    }

    public static Drawable getCustomCategoryFilledDrawable(Context context, int color, String category) {
        TextDrawable textDrawable;
        Drawable[] layers = new Drawable[2];
        // The resource is cast to GradientDrawable, so it must remain a shape drawable; SRC_ATOP
        // tints its opaque pixels with color.
        GradientDrawable gb = (GradientDrawable) context.getResources().getDrawable(R.drawable.fill_circle_text);
        gb.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Takes the first Unicode code point rather than the first char, so an emoji or other
        // surrogate pair stays whole; an empty category throws here.
        char[] chars = Character.toChars(category.codePointAt(0));
        textDrawable = new TextDrawable(context.getResources(), String.valueOf(chars), Color.WHITE);
        layers[0] = gb;
        // Later layers draw on top, so the white letter sits over the tinted circle.
        layers[1] = textDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        return layerDrawable;
    }

    public static Drawable getCustomCategoryFilledDrawableWithSize(Context context, int color, String category, float size) {
        TextDrawable textDrawable;
        Drawable[] layers = new Drawable[2];
        GradientDrawable gb = (GradientDrawable) context.getResources().getDrawable(R.drawable.fill_circle_text);
        gb.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        char[] chars = Character.toChars(category.codePointAt(0));
        // size is given in dp and converted to pixels by TextDrawable.
        textDrawable = new TextDrawable(context.getResources(), String.valueOf(chars), Color.WHITE, size);
        layers[0] = gb;
        layers[1] = textDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        return layerDrawable;
    }

    public static Drawable getCustomCategoryRingDrawable(Context context, int color, String category, boolean select) {
        TextDrawable textDrawable;
        Drawable[] layers = new Drawable[2];

        // select picks the filled ring resource instead of the plain ring. The letter is drawn in
        // color rather than white so it shows against the ring.
        GradientDrawable g = (GradientDrawable) context.getResources().getDrawable(select ?
                R.drawable.fill_circle_ring : R.drawable.circle_ring);
        g.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        char[] chars = Character.toChars(category.codePointAt(0));
        textDrawable = new TextDrawable(context.getResources(), String.valueOf(chars), color);
        layers[0] = g;
        layers[1] = textDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        return layerDrawable;
    }

    public Drawable getFilledEmojiDrawableSelect(Context context, int color, String category) {
        // Built-in categories get the white icon looked up by index, and others get a white
        // letter; both go through getCategoryDrawable with the outer ring layer enabled.
        if (type == TYPE_WALNUT_CATEGORY)
            return getCategoryDrawable(context, color, context.getResources().getDrawable(drawables_white[getCategoryIndex(context.getResources(), category)]), true);
        else {
            char[] chars = Character.toChars(category.codePointAt(0));
            TextDrawable textDrawable = new TextDrawable(context.getResources(), String.valueOf(chars), Color.WHITE);
            return getCategoryDrawable(context, color, textDrawable, true);
        }
    }

    public Drawable getFilledEmojiDrawableUnselect(Context context, int color, String category) {
        // Same choice of glyph as the select variant, but without the outer ring layer.
        if (type == TYPE_WALNUT_CATEGORY)
            return getCategoryDrawable(context, color, context.getResources().getDrawable(drawables_white[getCategoryIndex(context.getResources(), category)]), false);
        else {
            char[] chars = Character.toChars(category.codePointAt(0));
            TextDrawable textDrawable = new TextDrawable(context.getResources(), String.valueOf(chars), Color.WHITE);
            return getCategoryDrawable(context, color, textDrawable, false);
        }
    }

    public static Drawable getCategoryDrawable(Context context, int color, Drawable drawable, boolean select, int inset)
    {
        Drawable d = context.getResources().getDrawable(R.drawable.fill_circle_ring);   //circle ring drawable
        GradientDrawable gb = (GradientDrawable) context.getResources().getDrawable(R.drawable.fill_circle_text);
        gb.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Converts inset from dp to pixels, rounding to the nearest pixel: 10dp at density 1.5
        // gives (int)(15 + 0.5) = 15 px.
        int id = (int) (inset * (context.getResources().getDisplayMetrics().density) + 0.5f);

        Drawable[] layers;
        // When selected, a third layer, the ring, is drawn on top of the glyph.
        if (select) {
            layers = new Drawable[3];
            layers[0] = gb;
            layers[1] = drawable;
            layers[2] = d;
        } else {
            layers = new Drawable[2];
            layers[0] = gb;
            layers[1] = drawable;
        }
        LayerDrawable resultD = new LayerDrawable(layers);

        // Only image glyphs are inset on all four sides. A TextDrawable centres its text using the
        // canvas size, so it is left at full size.
        if(!(drawable instanceof TextDrawable)) {
            resultD.setLayerInset(1, id, id, id, id);
        }

        return resultD;
    }

    public static Drawable getRingDrawable(Context context, int color, Drawable drawable,
                                           int id1, int id2) {
        Drawable d = context.getResources().getDrawable(R.drawable.fill_circle_ring);
        GradientDrawable gb2 = (GradientDrawable) context.getResources()
                .getDrawable(R.drawable.fill_circle_text);
        gb2.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        Drawable layers[] = new Drawable[3];

        final float scale = context.getResources().getDisplayMetrics().density;
        // id1 insets the glyph and id2 insets the ring; both are converted from dp to pixels with
        // the same rounding.
        int dp1 = (int) (id1 * scale + 0.5f);
        int dp2 = (int) (id2 * scale + 0.5f);

        layers[0] = gb2;
        layers[1] = drawable;
        layers[2] = d;
        LayerDrawable resultD = new LayerDrawable(layers);
        // For a TextDrawable glyph neither inset is applied, including the ring's.
        if (!(drawable instanceof TextDrawable)) {
            resultD.setLayerInset(1, dp1, dp1, dp1, dp1);
            resultD.setLayerInset(2, dp2, dp2, dp2, dp2);
        }

        return resultD;
    }

    public static Drawable getCategoryDrawable(Context context, int color, Drawable drawable, boolean select) {
        // Uses a default inset of 10dp for image glyphs.
        return getCategoryDrawable(context, color, drawable, select, 10);
    }

    private static Drawable getCategoryRingDrawable(Context context, int color, String category) {
        // These private helpers map the key to its table index and pass the matching white icon
        // resource to WalnutResourceFactory.
        return getRingDrawable(context,getCategoryIndex(context.getResources(),category), color);
    }

    private static Drawable getCategoryFilledDrawable(Context context, int color, String category) {
        return getFilledDrawable(context,getCategoryIndex(context.getResources(),category), color);
    }

    private static Drawable getCategoryFilledDrawableWithPadding(Context context, int color, String category, int padding) {
        return getFilledDrawableWithPadding(context,getCategoryIndex(context.getResources(),category), color, padding);
    }

    private static Drawable getCategoryTintedDrawable(Context context, int color, String category) {
        return getTintedDrawable(context,getCategoryIndex(context.getResources(),category), color);
    }

    private static Drawable getTintedDrawable(Context context, int index, int color) {
        return WalnutResourceFactory.getTintedDrawable(context, drawables_white[index], color);
    }

    private static Drawable getFilledDrawable(Context context, int index, int color) {
        return WalnutResourceFactory.getFilledDrawable(context, drawables_white[index], color);
    }

    private static Drawable getFilledDrawableWithPadding(Context context, int index, int color, int padding) {
        return WalnutResourceFactory.getFilledDrawableWithPadding(context, drawables_white[index], color, padding);
    }

    private static Drawable getRingDrawable(Context context, int index, int color) {
        return WalnutResourceFactory.getRingDrawable(context, drawables_white[index], color, false);
    }

    @Override
    public String toString() {
        return "Category : "+category + " Color : "+color+" Type : "+type;
    }

    public static class TextDrawable extends Drawable {

        private final String text;
        private final Paint paint;
        /**
         * Start at 48dp square and are replaced by the canvas size at draw time whenever that size
         * is non-zero.
         */
        private int width, height;
        /**
         * Pixel size, applied to the paint on each draw rather than in the constructor.
         */
        private float textSize;

        public TextDrawable(Resources resources, String text, int color) {
            this.text = text;

            paint = new Paint();
            paint.setColor(color);

            // Converts 18dp to pixels.
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, resources.getDisplayMetrics());
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            paint.setAntiAlias(true);
            paint.setFakeBoldText(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, resources.getDisplayMetrics());
            height = width;
        }

        public TextDrawable(Resources resources, String text, int color, float textSize) {
            this.text = text;

            paint = new Paint();
            paint.setColor(color);

            // The textSize parameter is in dp; the field keeps the converted pixel value.
            this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, resources.getDisplayMetrics());
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            paint.setAntiAlias(true);
            paint.setFakeBoldText(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, resources.getDisplayMetrics());
            height = width;
        }

        @Override
        public void draw(Canvas canvas) {
            // draw text
            if(canvas.getWidth()!=0) {
                // Reads the canvas size rather than getBounds, so the text is centred on the whole
                // canvas.
                width = canvas.getWidth();
            }
            if(canvas.getHeight()!=0) {
                height = canvas.getHeight();
            }

            paint.setTextSize(textSize);
            int xPos = width / 2;
            // ascent is negative and descent positive, so subtracting their average puts the
            // text's vertical middle on the centre line. For example, height 96, ascent -20 and
            // descent 5 give (int)(48 + 7.5) = 55.
            int yPos = (int) (height / 2 - (paint.descent() + paint.ascent()) / 2);
            canvas.drawText(text, xPos, yPos, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the glyph pixels are painted.
            return PixelFormat.TRANSLUCENT;
        }
    }

    public static void storeDefaultCategories(Context context) {
        List<String> catList = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Entries are name#color strings. The set is copied because a set returned by getStringSet
        // must not be modified in place.
        Set<String> categories = sharedPreferences.getStringSet("Pref-UserCreatedCategories", new HashSet<String>());
        Set<String> newcategories = new HashSet<>(categories);
        if (!newcategories.isEmpty()) {
            Iterator<String> it = newcategories.iterator();
            while(it.hasNext()) {
                String catString = it.next();
                // Splits at the last # so names containing # keep them. An entry with no # gives
                // -1, and substring then throws, as parseInt does for a non-numeric colour.
                int sep = catString.lastIndexOf("#");
                String name = catString.substring(0, sep);
                int color = Integer.parseInt(catString.substring(sep+1));
                newcategories.add(name + "#" + color);
                // catList records names already saved, so their stored colours are kept when
                // defaults are added below.
                catList.add(name);
            }
        }
        String[] defCat = context.getResources().getStringArray(R.array.def_categories);
        for (String category : defCat) {
            // Only defaults not already saved are added, each with its built-in colour from
            // getCategoryColor.
            if (!catList.contains(category))
                newcategories.add(category + "#" + getCategoryColor(context, category));
        }
        // Saved with apply, which writes asynchronously.
        sharedPreferences.edit().putStringSet("Pref-UserCreatedCategories", newcategories).apply();
    }

    public static int getCategoryPieColor(Context context, int color) {
        // Position i in accented_colors pairs with cat_pie_colors[i]; for example, a colour equal
        // to accented_colors[3] returns cat_pie_color_3. A colour not in the list is returned
        // unchanged.
        for (int i = 0; i < WalnutResourceFactory.accented_colors.length; i++) {
            if (color == context.getResources().getColor(WalnutResourceFactory.accented_colors[i])) {
                return context.getResources().getColor(cat_pie_colors[i]);
            }
        } return color;
    }
}
