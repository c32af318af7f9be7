/*
 * Draws a circular view filled by up to two partly transparent sine waves whose water level,
 * amplitude and sideways drift can be animated. updateWaveShader renders one period of each wave
 * into a bitmap the size of the view and wraps it in a BitmapShader. onDraw then fills a circle
 * with each shader and places it every frame through a Matrix built from the public ratio
 * properties. Those properties call invalidate when they change, so the nested WaveAnimator can
 * drive them by name with ObjectAnimator. Colours and border come from XML attributes,
 * configureView or saved state, which onSaveInstanceState and onRestoreInstanceState carry through
 * a Bundle.
 */
package com.evdevio.walnut.app.customviews

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import androidx.annotation.Keep

import kotlin.math.min

import kotlin.math.roundToInt

/**
 * Kept from shrinking because ObjectAnimator finds setters such as setWaveShiftRatio by reflection
 * from the property-name strings used in WaveAnimator.
 */
@Keep
class WaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Remembers the targets and amplitude ranges between calls and rebuilds one AnimatorSet that
     * drives the outer view's ratio properties together.
     */
    inner class WaveAnimator(val waveView: WaveView) {
        var wave1WaterLevelTarget: Float = 0f
        var wave2WaterLevelTarget: Float = 0f
        lateinit var animatorSet: AnimatorSet
        var wave1AmplitudeStart = 0.6f
        var wave1AmplitudeEnd = 0.02f
        var wave2AmplitudeStart = 0.4f
        var wave2AmplitudeEnd = 0.02f
        var wave2Enabled: Boolean = true

        /**
         * Both helpers make 5-second decelerating animators, so levels and amplitudes change fast
         * at first and settle gently.
         */
        fun animateBetween(propety: String, start: Float, end: Float): ObjectAnimator {
            return ObjectAnimator.ofFloat(waveView, propety, start, end).apply {
                duration = 5000
                interpolator = DecelerateInterpolator()
            }
        }

        fun animateFromZero(propety: String, end: Float): ObjectAnimator {
            return ObjectAnimator.ofFloat(waveView, propety, 0f, end).apply {
                duration = 5000
                interpolator = DecelerateInterpolator()
            }
        }

        /**
         * A null argument keeps the value stored by the previous call. Amplitude starts are
         * divided by 10 (4f becomes 0.4f), while amplitude ends are stored as given.
         */
        fun restartAnimation(
            wave1WaterLevelTarget: Float?,
            wave1AmplitudeStart: Float?,
            wave2WaterLevelTarget: Float?,
            wave2AmplitudeStart: Float?,
            wave2Enabled: Boolean,
            wave1AmplitudeEnd: Float? = null,
            wave2AmplitudeEnd: Float? = null,
        ) {
            // Read before the overwrite below so the early-return check compares the new wave 1
            // target with the old one.
            val currentWave1WaterLevelTarget = this.wave1WaterLevelTarget
            if (wave1WaterLevelTarget != null){
                this.wave1WaterLevelTarget = wave1WaterLevelTarget
            }
            if (wave1AmplitudeStart != null){
                this.wave1AmplitudeStart = wave1AmplitudeStart/10
            }
            if (wave1AmplitudeEnd != null){
                this.wave1AmplitudeEnd = wave1AmplitudeEnd
            }
            if (wave2WaterLevelTarget != null){
                this.wave2WaterLevelTarget = wave2WaterLevelTarget
            }
            if (wave2AmplitudeStart != null){
                this.wave2AmplitudeStart = wave2AmplitudeStart/10
            }
            if (wave2AmplitudeEnd != null){
                this.wave2AmplitudeEnd = wave2AmplitudeEnd
            }
            // The outer flag makes onDraw skip wave 2. The inner copy decides whether wave 2
            // animators are added below.
            this@WaveView.isWave2Enabled = wave2Enabled
            this.wave2Enabled = wave2Enabled
            if (::animatorSet.isInitialized) {
                // Asking again for the same wave 1 target while the set is running leaves the
                // animation alone, but the values stored above still apply to the next restart.
                if (animatorSet.isRunning && wave1WaterLevelTarget != null && currentWave1WaterLevelTarget == wave1WaterLevelTarget) {
                    return
                }
                // Stops the previous set so two sets never drive the same properties at once.
                animatorSet.end()
            }
            val animatorList = mutableListOf<Animator>()
            // Drifts forever, one cycle every 2.5 s. onDraw multiplies the ratio by the width, and
            // one wave period is exactly one width, so the jump from 1 back to 0 is invisible.
            animatorList.add(ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f).apply {
                repeatCount = ValueAnimator.INFINITE
                duration = 2500
                interpolator = LinearInterpolator()
            })
            // Each restart raises the level from 0, not from where it currently is.
            animatorList.add(animateFromZero("wave1WaterLevelRatio", this.wave1WaterLevelTarget))
            animatorList.add(
                animateBetween(
                    "wave1AmplitudeRatio",
                    this.wave1AmplitudeStart,
                    this.wave1AmplitudeEnd
                )
            )
            if (this.wave2Enabled) {
                animatorList.add(animateFromZero("wave2WaterLevelRatio", this.wave2WaterLevelTarget))
                animatorList.add(
                    animateBetween(
                        "wave2AmplitudeRatio",
                        this.wave2AmplitudeStart,
                        this.wave2AmplitudeEnd
                    )
                )
            }
            // A fresh set each time, since the old one was ended above.
            animatorSet = AnimatorSet()
            animatorSet.run {
                playTogether(animatorList)
                start()
            }
        }
    }

    // --------------------------------------------
    //
    // Customizable attributes
    //
    // --------------------------------------------

    private val DEFAULT_AMPLITUDE_RATIO = 0.05f
    /**
     * onDraw scales the wave vertically by this value divided by 0.05, so 0.05 draws the wave as
     * built, 0.1 doubles its height and 0.02 gives 0.4 of it.
     */
    var wave1AmplitudeRatio: Float = DEFAULT_AMPLITUDE_RATIO
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    var wave2AmplitudeRatio: Float = DEFAULT_AMPLITUDE_RATIO
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private val DEFAULT_WATER_LEVEL_RATIO = 0.5f
    /**
     * onDraw shifts the wave down by (0.5 - ratio) * height. With height 200 and ratio 0.8 the
     * shift is -60, so the midline moves from y 100 up to 40. At ratio 0 it moves down to 200.
     */
    var wave1WaterLevelRatio: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    var wave2WaterLevelRatio: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private val DEFAULT_WAVE_LENGTH_RATIO = 1.0f

    private var DEFAULT_WAVE_SHIFT_RATIO = 0f
    /**
     * Horizontal drift as a fraction of the view width. The animator drives it from 0 to 1.
     */
    var waveShiftRatio: Float = DEFAULT_WAVE_SHIFT_RATIO
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }


    private val DEFAULT_WAVE_1_COLOR = Color.parseColor("#212121")
    /**
     * Setting a wave colour rebuilds the shaders, because the colour is baked into the wave
     * bitmap.
     */
    private var wave1Color: Int = 0
        set(value) {
            field = value
            updateWaveShader()
        }

    private val DEFAULT_WAVE_2_COLOR = Color.parseColor("#313131")
    private var wave2Color: Int = 0
        set(value) {
            field = value
            updateWaveShader()
        }

    /**
     * Fully transparent by default, so only the waves and the border show.
     */
    private val DEFAULT_WAVE_BACKGROUND_COLOR = Color.parseColor("#00000000")
    private val waveBgPaint = Paint().apply {
        isAntiAlias = true
    }
    private var waveBgColor: Int = 0
        set(value) {
            field = value
            waveBgPaint.color = value
            updateWaveShader()
        }

    private var DEFAULT_BORDER_WIDTH = 0f

    /**
     * Created in init. The borderWidth and borderColor accessors rely on it being non-null.
     */
    private var _borderPaint: Paint? = null

    /**
     * Setting the width does not redraw by itself; configureView calls invalidate afterwards.
     */
    private var borderWidth: Float
        get() = _borderPaint!!.strokeWidth
        set(value) {
            _borderPaint!!.strokeWidth = value
        }

    private var borderColor: Int
        get() = _borderPaint!!.color
        set(value) {
            _borderPaint!!.color = value
            updateWaveShader()
        }

    // --------------------------------------------
    //
    // Private members
    //
    // --------------------------------------------
    private var bitmapBuffer: Bitmap? = null
    private var canvasSize: Int = 0
    /**
     * Half the measured height, set in updateWaveShader. It is the baseline of the sine in the
     * bitmap and the pivot of the vertical scale in onDraw.
     */
    private var defaultWaterLevel: Float = 0f
    private var wave1Shader: BitmapShader? = null
    private val shader1Matrix = Matrix()
    private val wave1Paint = Paint().apply {
        isAntiAlias = true
    }
    private var wave2Shader: BitmapShader? = null
    private var isWave2Enabled = true
    private val shader2Matrix = Matrix()
    private val wave2Paint = Paint().apply {
        isAntiAlias = true
    }

    // --------------------------------------------
    //
    // Private constants
    //
    // --------------------------------------------
    private val INSTANCE_STATE = "saved_instance"
    private val INSTANCE_WAVE1_WATER_LEVEL_RATIO = "wave1_water_level_ratio"
    private val INSTANCE_WAVE2_WATER_LEVEL_RATIO = "wave2_water_level_ratio"
    private val INSTANCE_WAVE1_AMPLITUDE_RATIO = "wave1_amplitude_ratio"
    private val INSTANCE_WAVE2_AMPLITUDE_RATIO = "wave2_amplitude_ratio"
    private val INSTANCE_WAVE_SHIFT_RATIO = "wave_shift_ratio"
    private val INSTANCE_WAVE_BG_COLOR = "wave_bg_color"
    private val INSTANCE_WAVE_1_COLOR = "wave_1_color"
    private val INSTANCE_WAVE_2_COLOR = "wave_2_color"
    private val INSTANCE_BORDER_WIDTH = "border_width"
    private val INSTANCE_BORDER_COLOR = "border_color"

    // --------------------------------------------
    //
    // Initialization code
    //
    // --------------------------------------------
    init {

        // Load the styled attributes and set their properties
        val attributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.WaveView, defStyleAttr, 0
        )
        waveBgColor =
            attributes.getColor(R.styleable.WaveView_waveBackgroundColor, DEFAULT_WAVE_BACKGROUND_COLOR)
        waveBgPaint.color = waveBgColor

        wave1Color = attributes.getColor(R.styleable.WaveView_wave1Color, DEFAULT_WAVE_1_COLOR)
        // The attribute can only lower the amplitude. Values above 0.05 are clamped to 0.05.
        wave1AmplitudeRatio =
            min(attributes.getFloat(R.styleable.WaveView_wave1Amplitude, DEFAULT_AMPLITUDE_RATIO), DEFAULT_AMPLITUDE_RATIO)

        wave2Color = attributes.getColor(R.styleable.WaveView_wave2Color, DEFAULT_WAVE_2_COLOR)
        wave2AmplitudeRatio =
            min(attributes.getFloat(R.styleable.WaveView_wave2Amplitude, DEFAULT_AMPLITUDE_RATIO), DEFAULT_AMPLITUDE_RATIO)

        _borderPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            // DEFAULT_BORDER_WIDTH is 0, so the fallback is 0 * density + 0.5 = 0.5 px. That is
            // above 0, so a thin border is drawn unless the attribute or configureView sets 0.
            strokeWidth = attributes.getDimension(
                R.styleable.WaveView_borderWidth,
                DEFAULT_BORDER_WIDTH * context.resources.displayMetrics.density + 0.5f
            )
            // With no attribute, the border uses the default wave 1 colour.
            color = attributes.getColor(R.styleable.WaveView_borderColor, DEFAULT_WAVE_1_COLOR)
        }


        // Reclaim the styled attributes for later reuse
        attributes.recycle()
    }

    /**
     * Scales only the alpha channel and keeps RGB. Opaque 255 times 0.9 gives 229.5, which rounds
     * to 230. Times 0.2 gives 51.
     */
    private fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = (Color.alpha(color) * factor).roundToInt()
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(alpha, red, green, blue)
    }


    // --------------------------------------------
    //
    // Overriding
    //
    // --------------------------------------------
    override fun onDraw(canvas: Canvas) {
        canvasSize = width
        if (height < canvasSize) {
            canvasSize = height
        }
        val borderWidth = _borderPaint!!.strokeWidth
        //draw border
        if (borderWidth > 0) {
            // The stroke is centred on its radius. With width 200 and border 4 the radius is 97,
            // so the stroke covers 95 to 99 and stays inside the 100-pixel half width.
            canvas.drawCircle(
                width / 2f,
                height / 2f,
                (width - borderWidth) / 2f - 1.0f,
                _borderPaint!!
            )
        }
        // The fill circle lies inside the border. With width 200 and border 4 the radius is 96.
        // Only the width is used, which assumes the square size set in onMeasure.
        val radius = width / 2f - borderWidth
        // The background is drawn before the waves, so a non-transparent waveBgColor lies under them.
        canvas.drawCircle(width / 2f, height / 2f, radius, waveBgPaint)
        if (wave1Paint.shader == null) {
            wave1Paint.shader = wave1Shader
        }
        // Scaling about (0, defaultWaterLevel) keeps the wave midline fixed while crests and
        // troughs grow or shrink with the amplitude ratio.
        shader1Matrix.setScale(
            1f,
            this.wave1AmplitudeRatio / DEFAULT_AMPLITUDE_RATIO,
            0f,
            defaultWaterLevel
        )
        // Applied after the scale so the offset is not itself scaled. REPEAT on x wraps the
        // drifting wave. CLAMP on y repeats the filled bottom row and the empty top row, so moving
        // the wave keeps water below it and nothing above it.
        shader1Matrix.postTranslate(
            this.waveShiftRatio * width,
            (DEFAULT_WATER_LEVEL_RATIO - this.wave1WaterLevelRatio) * height
        )
        wave1Shader!!.setLocalMatrix(shader1Matrix)

        canvas.drawCircle(width / 2f, height / 2f, radius, wave1Paint)


        if (isWave2Enabled) {
            if (wave2Paint.shader == null) {
                wave2Paint.shader = wave2Shader
            }

            shader2Matrix.setScale(
                1f,
                this.wave2AmplitudeRatio / DEFAULT_AMPLITUDE_RATIO,
                0f,
                defaultWaterLevel
            )
            // Wave 2 drifts the opposite way and starts 0.2 of a width apart, so its crests never
            // line up with wave 1.
            shader2Matrix.postTranslate(
                -(this.waveShiftRatio + 0.2f) * width,
                (DEFAULT_WATER_LEVEL_RATIO - this.wave2WaterLevelRatio) * height
            )
            wave2Shader!!.setLocalMatrix(shader2Matrix)

            canvas.drawCircle(width / 2f, height / 2f, radius, wave2Paint)
        }
    }

    /**
     * Create the shader
     *
     * @param offset Number of columns of the wave to draw.
     * @param color  The color of the wave.
     */
    private fun getWaveShader(
        offset: Int,
        lineSize: Int,
        color: Int,
        waveLength: Double,
        wavePeak: Float,
        useBottomMaxAlpha: Boolean
    ): BitmapShader {
        // Sized to the view at build time, so the shaders must be rebuilt after every size change.
        val shaderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val shaderCanvas = Canvas(shaderBitmap)
        val wavePaint = Paint()
        wavePaint.strokeWidth = 2f
        wavePaint.isAntiAlias = true

        // Both colour stops get the same factor, so wave 1 has a uniform 0.9 of its colour's alpha
        // and wave 2 a uniform 0.2.
        val gradient = LinearGradient(
            /* x0 = */ 0f,
            /* y0 = */ 0f,
            /* x1 = */ 0f,
            /* y1 = */ height.toFloat(),
            /* colors = */
            intArrayOf(
                adjustAlpha(color, if (useBottomMaxAlpha) 0.9f else 0.2f),
                adjustAlpha(color, if (!useBottomMaxAlpha) 0.2f else 0.9f)
            ),
            /* positions = */ floatArrayOf(0.2f, 1f),
            /* tile = */
            Shader.TileMode.CLAMP
        )
        wavePaint.shader = gradient
        // Fills each column from the sine value down to lineSize. The area under the curve becomes
        // solid and the area above stays transparent.
        for (x in 0 until offset) {
            // waveLength is an angular frequency of 2π divided by the width, so x from 0 to the
            // width covers exactly one period. With height 200 the peak is 10 * 1.5 = 15, so y
            // swings between 85 and 115.
            val y = (this.defaultWaterLevel + Math.sin(x * waveLength) * wavePeak * 1.5).toFloat()
            shaderCanvas.drawLine(x.toFloat(), y, x.toFloat(), lineSize.toFloat(), wavePaint)
        }
        // Repeat across, so the shifted wave tiles without end; clamp vertically, so the water
        // keeps filling down to the bottom when moved.
        return BitmapShader(shaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP)
    }


    private fun haveBoundsChanged(): Boolean {
        return measuredWidth != bitmapBuffer!!.width || measuredHeight != bitmapBuffer!!.height
    }

    /**
     * Takes the offered height for AT_MOST and EXACTLY, or 0 when UNSPECIFIED, then adds 2 in
     * every case.
     */
    private fun measureHeight(measureSpecHeight: Int): Int {
        val specModeHeight = MeasureSpec.getMode(measureSpecHeight)
        var result = 0
        if (specModeHeight == MeasureSpec.AT_MOST || specModeHeight == MeasureSpec.EXACTLY) {
            result = MeasureSpec.getSize(measureSpecHeight)
        }
        result += 2
        return result
    }

    /**
     * Same as for the height but without the extra 2, so an UNSPECIFIED width measures 0.
     */
    private fun measureWidth(measureSpecWidth: Int): Int {
        val specModeWidth = MeasureSpec.getMode(measureSpecWidth)
        var result = 0
        if (specModeWidth == MeasureSpec.AT_MOST || specModeWidth == MeasureSpec.EXACTLY) {
            result = MeasureSpec.getSize(measureSpecWidth)
        }
        return result
    }

    /**
     * Always square. With an exact 300 by 300 spec the height measures 302, so the diameter is
     * 300. An UNSPECIFIED width gives 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measureWidth = measureWidth(widthMeasureSpec)
        val measureHeight = measureHeight(heightMeasureSpec)
        val diameter = min(measureWidth, measureHeight)
        setMeasuredDimension(
            diameter,
            diameter
        )
    }

    /**
     * Each assignment goes through its setter, so the ratio setters invalidate and the colour
     * setters rebuild shaders once the view has a size. The keys must match those written in
     * onSaveInstanceState.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            wave1WaterLevelRatio = state.getFloat(INSTANCE_WAVE1_WATER_LEVEL_RATIO)
            wave2WaterLevelRatio = state.getFloat(INSTANCE_WAVE2_WATER_LEVEL_RATIO)
            wave1AmplitudeRatio = state.getFloat(INSTANCE_WAVE1_AMPLITUDE_RATIO)
            wave2AmplitudeRatio = state.getFloat(INSTANCE_WAVE2_AMPLITUDE_RATIO)
            waveShiftRatio = state.getFloat(INSTANCE_WAVE_SHIFT_RATIO)
            waveBgColor = state.getInt(INSTANCE_WAVE_BG_COLOR)
            wave1Color = state.getInt(INSTANCE_WAVE_1_COLOR)
            wave2Color = state.getInt(INSTANCE_WAVE_2_COLOR)
            borderWidth = state.getFloat(INSTANCE_BORDER_WIDTH)
            borderColor = state.getInt(INSTANCE_BORDER_COLOR)
            // Unwraps the View's own state that onSaveInstanceState nested under INSTANCE_STATE,
            // so the superclass gets back exactly what it saved.
            val superState = state.getParcelable<Parcelable>(INSTANCE_STATE)
            super.onRestoreInstanceState(superState)
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // The superclass state is stored inside the same Bundle so restore can hand it back
        // separately.
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState())
        bundle.putFloat(INSTANCE_WAVE1_WATER_LEVEL_RATIO, wave1WaterLevelRatio)
        bundle.putFloat(INSTANCE_WAVE2_WATER_LEVEL_RATIO, wave2WaterLevelRatio)
        bundle.putFloat(INSTANCE_WAVE1_AMPLITUDE_RATIO, wave1AmplitudeRatio)
        bundle.putFloat(INSTANCE_WAVE2_AMPLITUDE_RATIO, wave2AmplitudeRatio)
        bundle.putFloat(INSTANCE_WAVE_SHIFT_RATIO, waveShiftRatio)
        bundle.putInt(INSTANCE_WAVE_BG_COLOR, waveBgColor)
        bundle.putInt(INSTANCE_WAVE_1_COLOR, wave1Color)
        bundle.putInt(INSTANCE_WAVE_2_COLOR, wave2Color)
        bundle.putFloat(INSTANCE_BORDER_WIDTH, borderWidth)
        bundle.putInt(INSTANCE_BORDER_COLOR, borderColor)
        return bundle
    }

    /**
     * Rebuilds the wave bitmaps at the new size. Shaders built before any measurement cannot
     * exist, because updateWaveShader needs a positive measured size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        canvasSize = w
        if (h < w) {
            canvasSize = h
        }
        updateWaveShader()
    }


    /**
     * Does nothing until the measured width and height are both positive. During init nothing is
     * measured yet, so the colour setters there build no shader, and onSizeChanged builds the
     * first ones.
     */
    private fun updateWaveShader() {

        if (bitmapBuffer == null || haveBoundsChanged()) {

            bitmapBuffer?.recycle()

            val newWidth = measuredWidth
            val newHeight = measuredHeight
            if (newWidth > 0 && newHeight > 0) {
                // With a wave length ratio of 1.0, one sine period spans exactly the measured
                // width.
                val defaultAngularFrequency = 2.0 * Math.PI / DEFAULT_WAVE_LENGTH_RATIO / newWidth
                val defaultAmplitude = newHeight * DEFAULT_AMPLITUDE_RATIO
                defaultWaterLevel = newHeight * DEFAULT_WATER_LEVEL_RATIO

                wave1Shader =
                    getWaveShader(
                        newWidth + 1,
                        newHeight + 1,
                        wave1Color,
                        defaultAngularFrequency,
                        defaultAmplitude,
                        true
                    )
                wave1Paint.shader = wave1Shader
                // Wave 2's shader is built only while wave 2 is enabled at the time of the
                // rebuild.
                if (isWave2Enabled) {
                    wave2Shader =
                        getWaveShader(
                            newWidth + 1,
                            newHeight + 1,
                            wave2Color,
                            defaultAngularFrequency,
                            defaultAmplitude,
                            false
                        )
                    wave2Paint.shader = wave2Shader
                }

            }
        }
    }

    /**
     * Each colour assignment goes through a setter that calls updateWaveShader. A bgColor of 0 is
     * fully transparent, and a null borderWidth keeps the current stroke width.
     */
    fun configureView(
        wave1Color: Int,
        wave2Color: Int,
        borderColor: Int,
        bgColor: Int = 0,
        borderWidth: Float? = null,
    ) {
        this.wave1Color = wave1Color
        this.wave2Color = wave2Color
        this.borderColor = borderColor
        this.waveBgColor = bgColor
        borderWidth?.let {
            this.borderWidth = borderWidth
        }
        invalidate()
    }
}
