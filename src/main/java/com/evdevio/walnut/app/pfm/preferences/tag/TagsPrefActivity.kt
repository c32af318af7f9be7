/*
 * Shows the user's tags in a list and lets them rename a tag by tapping it, delete it by
 * long-pressing it, or add one through the floating button, each by sending an event to
 * TagViewModel. Every state the view model emits replaces the whole list, and the list is then
 * redrawn on the main thread. Two shared flags tie the parts together: clickable lets only one tag
 * dialog open at a time, and dataChanged decides what result finish returns. onCreate binds the
 * views, wires the list, subscribes to state and only then sends Load, while onDestroy drops the
 * subscription.
 */
package com.evdevio.walnut.app.pfm.preferences.tag

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.pfm.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evdevio.walnut.app.databinding.ActivityAppPrefTagsBinding
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class TagsPrefActivity : AppCompatActivity() {

    private val logTag = "TagsPrefActivity"

    private val viewModel: TagViewModel by viewModels()

    private val disposables = CompositeDisposable()

    private val tags = ArrayList<Tag>()
    private lateinit var tagsAdapter: TagsAdapter
    /**
     * Set to true after a rename or delete event is sent, and read only by finish.
     */
    private var dataChanged = false
    /**
     * Cleared when a tag dialog opens and set again when it closes, so quick repeated taps cannot
     * stack dialogs.
     */
    private var clickable = true

    /**
     * Inflated on first access, which is setContentView in onCreate; the scroll listener and click
     * wiring reuse that same instance.
     */
    private val binding: ActivityAppPrefTagsBinding by lazy(this::bind)
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val fabBinding = binding
            // A negative dy means the list moved back toward its top, so the button reappears; a
            // positive dy hides it; zero changes nothing.
            if (dy < 0 && !fabBinding.fab.isShown)
                fabBinding.fab.show()
            else if (dy > 0 && fabBinding.fab.isShown)
                fabBinding.fab.hide()
        }
    }

    private val tagClickListener = object : TagsAdapter.TagClickListener {
        override fun onTagClick(tag: Tag) {
            if (clickable) {
                clickable = false
                val addTagDialog =
                    AddTagDialog(this@TagsPrefActivity,
                        tag.tag
                    ) { rename, newName ->
                        if (rename) {
                            // Only sent when the dialog reports a rename; the dialog was opened
                            // with the tag's current name.
                            viewModel.send(TagsEvent.RenameTag(tag, newName))
                            dataChanged = true
                        }
                    }
                addTagDialog.show()
                // Attached after show and fires however the dialog closes, so clicks are always
                // re-enabled.
                addTagDialog.alertDialog.setOnDismissListener { dialog -> clickable = true }
            }
        }

        override fun onTagLongClick(tag: Tag) {
            if (clickable) {
                clickable = false
                val builder = AlertDialog.Builder(this@TagsPrefActivity,
                    R.style.AppCompatAlertDialogStyle_AndroidX
                )
                // Not cancelable, so the dialog closes only through its buttons, and each button
                // re-enables clicks.
                builder.setCancelable(false)
                // The tag name is shown with a "#" prefix, for example "#food".
                builder.setMessage(getString(R.string.pref_tag_delete, "#"+tag.tag))
                // Deleting sends the event, marks the data as changed and re-enables clicks.
                builder.setPositiveButton(getString(R.string.delete), DialogInterface.OnClickListener { dialog, which ->
                    viewModel.send(TagsEvent.DeleteTag(tag))
                    dataChanged = true
                    clickable = true
                })
                builder.setNegativeButton(getString(R.string.cancel), object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        clickable = true
                    }
                })
                builder.show()
            }
        }
    }

    /**
     * Builds the screen's view binding by hand, inflating the layout without a parent and checking
     * five required children, of which only fab, ivBack and rvTags go into the binding.
     */
    private fun bind(): ActivityAppPrefTagsBinding {
        val view = layoutInflater.inflate(R.layout.activity_app_pref_tags, null, false)
        // Required children are looked up in turn; id ends on the first one missing
        var id = R.id.fab
        val fab = ViewBindings.findChildViewById<View>(view, id) as FloatingActionButton?
        if (fab != null) {
            id = R.id.ivBack
            val ivBack = ViewBindings.findChildViewById<View>(view, id) as AppCompatImageButton?
            if (ivBack != null) {
                id = R.id.llToolbar
                if ((ViewBindings.findChildViewById<View>(view, id) as LinearLayout?) != null) {
                    id = R.id.rvTags
                    val rvTags = ViewBindings.findChildViewById<View>(view, id) as RecyclerView?
                    if (rvTags != null) {
                        id = R.id.tvToolbarTitle
                        if ((ViewBindings.findChildViewById<View>(view, id) as TextView?) != null) {
                            return ActivityAppPrefTagsBinding(view as ConstraintLayout, fab, ivBack, rvTags)
                        }
                    }
                }
            }
        }
        // For example, if fab and ivBack are found but llToolbar is not, id is still
        // R.id.llToolbar and the exception names that resource.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun finish() {
        AppLogger.d(logTag, "finish() called")
        // The "ReloadData" action with RESULT_OK tells the calling screen that tags were renamed
        // or deleted; otherwise no result is set.
        if (dataChanged) {
            val intent = Intent()
            intent.action = "ReloadData"
            setResult(RESULT_OK, intent)
            super.finish()
        } else
            super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        AppLogger.d(logTag, "onCreate() called with: savedInstanceState = $savedInstanceState")

        val window: Window = this.getWindow()
        // The translucent status flag is cleared so that the status bar colour set next takes
        // effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.profile_layout_top)

        binding.ivBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        if (tags.size > 1) {
            tags.sortWith(TagNameComparator())
        }
        tagsAdapter = TagsAdapter(tags, tagClickListener)
        binding.rvTags.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = tagsAdapter
            addOnScrollListener(scrollListener)
        }

        binding.fab.setOnClickListener(FabClickListener(this, viewModel))

        /**
         * Replaces the shown tags with those of each emitted [TagsState]
         */
        val renderer = { state: TagsState ->
            AppLogger.d(logTag, "render :: $state")
            tags.clear()
            tags.addAll(state.tags)
            tagsAdapter.notifyDataSetChanged()
        }

        // Loading runs on the io scheduler and rendering on the main thread, so the renderer can
        // touch the adapter; the handle is kept so onDestroy can cancel it.
        val disposable = viewModel.state
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RenderConsumer(renderer))
        disposables.add(disposable)

        // Sent only after the subscription exists, so the state that results is rendered.
        viewModel.send(TagsEvent.Load)
    }

    override fun onDestroy() {
        // Disposes the state subscription so no render runs after the activity is gone.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    class TagNameComparator : Comparator<Tag> {
        /**
         * Compares names lowercased in the default locale, so "Zoo" against "apple" compares "zoo"
         * with "apple", giving a positive result and putting apple first; names differing only in
         * case compare equal, and a null tag throws.
         */
        override fun compare(o1: Tag?, o2: Tag?): Int {
            return o1!!.tag.lowercase(Locale.getDefault()).compareTo(o2!!.tag.lowercase(Locale.getDefault()))
        }

    }
}
