/*
 * Shows a list of SMS senders, filled from the view model's stream of inbox models. onCreate sets
 * up the toolbar, a sender adapter with a required header view, and the list. It then subscribes
 * to inboxModels on the io scheduler, observing on the main thread, and only then asks the view
 * model to load. Each model switches the progress and empty-state views, Cleared empties the
 * shared senders list, and SenderLoaded appends one sender, with the adapter notified after each
 * change. Tapping a sender opens its SmsSenderActivity for a result, and an OK result starts a
 * fresh load.
 */
package com.evdevio.walnut.app.prioritysms.inboxscreen

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import androidx.viewbinding.ViewBindings
import com.evdevio.walnut.app.SearchViewActivity
import com.evdevio.walnut.app.adapters.SenderAdapter
import com.evdevio.walnut.app.components.Sender
import com.evdevio.walnut.app.prioritysms.R
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity
import com.evdevio.walnut.app.databinding.ActivityInboxBinding
import com.evdevio.walnut.app.analytics.EventsManager
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.TextUtils2

class InboxActivity : AppCompatActivity() {

    private val logTag = "InboxActivity"

    /**
     * The single subscription from onCreate is added here and disposed with the container in
     * onDestroy.
     */
    private val disposables = lazy { CompositeDisposable() }
    /**
     * This list instance is handed to the adapter and edited in place by the subscriber, so the
     * adapter must be notified after every change.
     */
    private val senders = lazy { ArrayList<Sender>() }

    private lateinit var mSenderAdapter: SenderAdapter
    private lateinit var contextHelper: EventsManager

    private val viewModel: InboxViewModel by viewModels()
    /**
     * NONE mode is used because the binding is touched only from lifecycle callbacks and from the
     * subscriber, which observes on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityInboxBinding.inflate(layoutInflater) }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppLogger.debug(logTag, "---------- onCreate --------")
        setContentView(binding.root)
        setSupportActionBar(binding.AIToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        contextHelper = AnalyticsTracker.getEventsManager(applicationContext)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.inbox_layout_top)

        mSenderAdapter = SenderAdapter(this, senders.value, mItemClickListener)
        val headerView = LayoutInflater.from(this)
            .inflate(R.layout.inbox_header_layout, binding.headerContainer, false)
        // The header layout has to contain both of these views
        if (ViewBindings.findChildViewById<View>(headerView, R.id.AIIntroContainer) == null) {
            throw NullPointerException(
                "Missing required view with ID: " + headerView.resources.getResourceName(R.id.AIIntroContainer)
            )
        }
        if (ViewBindings.findChildViewById<View>(headerView, R.id.AITopLayout) == null) {
            throw NullPointerException(
                "Missing required view with ID: " + headerView.resources.getResourceName(R.id.AITopLayout)
            )
        }
        // The cast needs the header layout's root to be a LinearLayout; any other root type makes
        // onCreate throw a ClassCastException.
        mSenderAdapter.setHeaderView(headerView as LinearLayout)
        binding.AIList.adapter = mSenderAdapter

        val smsSenderLayoutManager = LinearLayoutManager(this)
        smsSenderLayoutManager.orientation = LinearLayoutManager.VERTICAL
        smsSenderLayoutManager.reverseLayout = true
        binding.AIList.layoutManager = LinearLayoutManager(this)

        // Models arrive one sender at a time: for example, three senders give three SenderLoaded
        // events and three adapter refreshes.
        disposables.value.add(
            viewModel.inboxModels.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { inboxModel: InboxModel ->
                    when (inboxModel) {
                        is InboxModel.Loading -> {
                            TextUtils2.show(binding.AILoadingProgress)
                            TextUtils2.hide(binding.AINoBizSmsWES)
                        }

                        is InboxModel.Cleared -> {
                            TextUtils2.hide(binding.AILoadingProgress)
                            TextUtils2.hide(binding.AINoBizSmsWES)
                            // Cleared is the only case that empties the list. Without it,
                            // SenderLoaded events from a later load are appended to the senders
                            // already shown.
                            senders.value.clear()
                            mSenderAdapter.notifyDataSetChanged()
                        }

                        is InboxModel.Empty -> {
                            TextUtils2.hide(binding.AILoadingProgress)
                            TextUtils2.show(binding.AINoBizSmsWES)
                        }

                        is InboxModel.SenderLoaded -> {
                            TextUtils2.hide(binding.AILoadingProgress)
                            TextUtils2.hide(binding.AINoBizSmsWES)
                            TextUtils2.show(binding.AIList)
                            // There is no duplicate check, so a sender that is emitted twice
                            // appears twice.
                            senders.value.add(inboxModel.sender)
                            mSenderAdapter.notifyDataSetChanged()
                        }
                    }
                }
        )
        viewModel.loadInbox(this)
        invalidateOptionsMenu()

        AppLogger.debug(logTag, "---------- onCreate -------- END")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // While the activity is finishing, no menu is inflated and super's default result is
        // returned.
        if (isFinishing) return super.onCreateOptionsMenu(menu)

        val inflater = menuInflater
        inflater.inflate(R.menu.inbox_menu, menu)

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reading value would create the container. The check makes sure only a container that
        // already exists is disposed.
        if (disposables.isInitialized()) {
            disposables.value.dispose()
        }
    }

    /**
     * Only a view whose tag is a SenderViewHolder opens a sender; a null tag or any other tag is
     * ignored. The sender's accountUUID chooses which sender screen opens.
     */
    private val mItemClickListener: (View) -> Unit = { view ->
        AppLogger.debug(logTag, "mItemClickListener " + view.tag)

        val smsSenderInfo: Sender
        val viewHolder = view.tag
        if (viewHolder != null && viewHolder is SenderAdapter.SenderViewHolder) {
            smsSenderInfo = viewHolder.sender
            val senderAccountUUID = smsSenderInfo.accountUUID
            val intent = SmsSenderActivity.launchIntent(this, senderAccountUUID, 2)
            // This request code must match the one checked in onActivityResult, or the reload
            // after returning is skipped.
            startActivityForResult(intent, 4524)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        AppLogger.debug(logTag, "requestCode $requestCode resultCode $resultCode")

        if (requestCode == 4524 && resultCode == RESULT_OK) {
            // Reloads through the existing subscription; the senders list is not cleared here.
            viewModel.loadInbox(this@InboxActivity)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                val intent = Intent(this, SearchViewActivity::class.java)
                intent.putExtra("SearchFlag", 8)
                startActivity(intent)
            }

            // The home arrow closes this screen.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
