/*
 * Runs the settings screen: a drag-enabled list whose rows call back through
 * OnSettingListItemClickListener, and a bound in-app billing service for the ad-removal purchase.
 * onCreate binds the billing service and builds the list. onServiceConnected then checks owned
 * purchases and writes the "banner"/"visible" preference. adRemover starts the purchase with
 * request code 1001, and onActivityResult reads that result to hide the banner. mService is shared
 * by these purchase methods and is null until binding completes, so they depend on the connection
 * having arrived.
 */
package com.wellaza.grounznewyork.dashboard.setting

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.NinePatchDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.vending.billing.IInAppBillingService
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkFragment
import com.wellaza.grounznewyork.dashboard.setting.lang.LangUnitSelectDialog
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.ixlalix.IdLog
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.PreferenceUtil

import org.json.JSONException
import org.json.JSONObject

class SettingActivity : GrounzActivity(), OnSettingListItemClickListener, ServiceConnection,
    LangUnitSelectDialog.OnChangeListener {
	private val TAG = javaClass.simpleName

	private lateinit var recyclerView: GrounzRecyclerView
	private lateinit var wrappedAdapter: RecyclerView.Adapter<*>
	private lateinit var mRecyclerViewDragDropManager: RecyclerViewDragDropManager
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; it is null before binding
	 * finishes.
	 */
	private var mService: IInAppBillingService? = null

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_setting)

		// 구글 플레이 서비스 연결 설정
		val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
		// Limiting the intent to the Play Store package directs the bind to that app's service.
		// Results arrive through this activity's ServiceConnection callbacks.
		serviceIntent.setPackage("com.android.vending")
		bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)

		topFragment = supportFragmentManager.findFragmentById(R.id.top_bar) as GrounzTopFragment

		topFragment?.apply {
			setCloseButton()
			setTitle(R.string.setting)
			setSubTitle("")
		}

		recyclerView = findViewById<View>(R.id.list) as GrounzRecyclerView

		mRecyclerViewDragDropManager = RecyclerViewDragDropManager()

		// If the drawable is missing or is not a NinePatchDrawable, the cast throws. The error is
		// only logged, and dragging has no shadow.
		try {
			mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
				ContextCompat.getDrawable(this, R.drawable.material_shadow_z3) as (NinePatchDrawable?)
			)
		} catch (e: Exception) {
			Log.e(BookmarkFragment.TAG, "load fail material_shadow_z3", e)
		}

		val myItemAdapter = SettingAdapter(this, this)
		// The wrapper, not SettingAdapter itself, is set on the list, and it is what onDestroy
		// releases.
		wrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(myItemAdapter)

		recyclerView.apply {
			adapter = wrappedAdapter
			itemAnimator = DraggableItemAnimator()
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Lollipop or later has native drop shadow feature. ItemShadowDecorator is not required.
				try {
					addItemDecoration(
						ItemShadowDecorator(
							ContextCompat.getDrawable(
								this@SettingActivity,
								R.drawable.material_shadow_z1
							) as (NinePatchDrawable)
						)
					)
				} catch (e: Exception) {
					Log.e(TAG, "load fail material_shadow_z1", e)
				}
			}

			// If the divider drawable fails to load, the error is logged and the list shows no
			// dividers.
			try {
				addItemDecoration(
					SimpleListDividerDecorator(
						ContextCompat.getDrawable(this@SettingActivity, R.drawable.list_divider_h),
						true
					)
				)
			} catch (e: Exception) {
				Log.e(TAG, "load fail list_divider_h", e)
			}
		}

		mRecyclerViewDragDropManager.attachRecyclerView(recyclerView)
	}

	public override fun onDestroy() {
		// Teardown order: release the drag manager, detach the animator and adapter from the list,
		// then free the wrapper chain.
		mRecyclerViewDragDropManager.release()

		recyclerView.itemAnimator = null
		recyclerView.adapter = null

		WrapperAdapterUtils.releaseAll(wrappedAdapter)

		super.onDestroy()

		// 구글 플레이 서비스 연결 해제
		unbindService(this)
	}

    /**
     * Asks for owned in-app items with API version 3 and no continuation token. On response code
     * 0, it scans each purchase JSON for productId "ad_remover".
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
		mService = IInAppBillingService.Stub.asInterface(service)
		try {
            val ownedItems = mService!!.getPurchases(3, packageName, "inapp", null)
            val response = ownedItems.getInt("RESPONSE_CODE")
			IdLog.d(TAG, "response: $response")
			if (response == 0) {
				val ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
				if (ownedSkus != null) {
					for (i in ownedSkus.indices) {
						val purchaseData = JSONObject(ownedSkus[i])
						val sku = purchaseData.getString("productId")
						// Owning ad_remover hides the banner.
						if (sku=="ad_remover") {
							// Returning here skips the write below. The banner flag is false only
							// when ad_remover is found; a non-zero response or no match sets it
							// true.
							return PreferenceUtil.setBoolean(this, "banner", "visible", false)
						}
					}
				}
			}

			// 광고 제거 구매하지 않은 경우
			PreferenceUtil.setBoolean(this, "banner", "visible", true)
        } catch (e: RemoteException) {
            // On a RemoteException or malformed purchase JSON, neither value is written.
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
		mService = null
    }

	override fun changeUnit() {
		LangUnitSelectDialog.newInstance().show(supportFragmentManager, LangUnitSelectDialog.TAG)
	}

	/**
	 * Requests a buy intent for "ad_remover" and launches it with request code 1001, which
	 * onActivityResult checks. If no PendingIntent comes back, nothing is shown. Any exception,
	 * including a null mService, is printed and swallowed.
	 */
	override fun adRemover() {
		// 광고 제거, 결제 팝업 창 실행
		try {
			val buyIntentBundle = mService!!.getBuyIntent(3, packageName,
				"ad_remover", "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
			val pendingIntent = buyIntentBundle.getParcelable<PendingIntent>("BUY_INTENT")
			if(pendingIntent != null){
				startIntentSenderForResult(pendingIntent.intentSender, 1001, Intent(),
					0.toInt(), 0.toInt(), 0.toInt());
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun restore() {
		try {
            // Returns silently when the service is not bound.
            val ownedItems = mService?.getPurchases(3, packageName, "inapp", null) ?: return
            val response = ownedItems.getInt("RESPONSE_CODE")
			IdLog.d(TAG, "response: $response")
			if (response == 0 ) {
				val ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
				if (ownedSkus != null) {
					// An empty purchase list shows the "none" toast and turns the banner back on.
					if (ownedSkus.isEmpty()) {
						Toast.makeText(this, R.string.purchase_none_data, Toast.LENGTH_SHORT).show()
						PreferenceUtil.setBoolean(this@SettingActivity, "banner", "visible", true)
					} else {
						for (i in ownedSkus.indices) {
							val purchaseData = JSONObject(ownedSkus[i])
							IdLog.d(TAG, "purchaseData: $purchaseData")
							val sku = purchaseData.getString("productId")

							// A match only shows a toast; unlike onServiceConnected, this path
							// never changes the banner preference.
							if (sku=="ad_remover") {
								Toast.makeText(this, R.string.purchase_exist_data, Toast.LENGTH_SHORT).show()
							}
						}
					}
				}
			}
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
	}

	/**
	 * Handles only request 1001 with RESULT_OK. A null data makes the comparison false, while a
	 * missing RESPONSE_CODE extra defaults to 0 and passes.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// 광고 제거 결제 결과
		if (requestCode == 1001 && resultCode == RESULT_OK && data?.getIntExtra("RESPONSE_CODE", 0) == 0) {
			try {
				// A missing INAPP_PURCHASE_DATA becomes "", which fails to parse; the
				// JSONException is caught and the preference stays unchanged.
				if (JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA") ?: "").getString("productId") == "ad_remover") {
					PreferenceUtil.setBoolean(this, "banner", "visible", false)
				}
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}
	}

	override fun rating() {
		// 평가하기, Google Play Store 실행
		val uri = Uri.parse("market://details?id=" + packageName)
		val goToMarket = Intent(Intent.ACTION_VIEW, uri)
		// Tries the Play Store app through the market URI first. If no activity handles it, the
		// web details page for the same package opens instead.
		try {
			startActivity(goToMarket)
		} catch (e: ActivityNotFoundException) {
			startActivity(Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
		}
	}

	override fun license() {
		val builder = AlertDialog.Builder(this)
		builder.setTitle(R.string.license)
		val tv = TextView(this)
		// The license text is parsed as HTML, and LinkMovementMethod makes its links tappable. The
		// padding is 20 raw pixels on each side.
		tv.text = Html.fromHtml(getString(R.string.license_body))
		tv.movementMethod = LinkMovementMethod.getInstance()
		tv.setPadding(20, 0, 20, 0)
		builder.setView(tv)
		builder.setPositiveButton(android.R.string.ok, null)
		DialogManager.showAlertDialog(builder)
	}

	// LangUnitSelectDialog.OnChangeListener
	override fun changeSetting() {
		// Called when LangUnitSelectDialog reports a change; notifying the wrapped adapter rebinds
		// every row.
		recyclerView.adapter?.notifyDataSetChanged()
	}

}
