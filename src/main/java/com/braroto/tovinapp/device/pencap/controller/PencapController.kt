/*
 * Tracks one pen-cap device, matched by model number, from BLE discovery through connection,
 * history sync and live status, and turns its readings into Realm-stored work sessions and water
 * rewards. discover finds the matching client and onDiscover follows its connection state. Once
 * GATT services are found, record status goes to onRecordStatusUpdated, which syncs missing
 * history and only then subscribes to live status through onSyncCompleted. Synced records arrive
 * in batches and pass through addRecord, which opens, extends and closes WorkRecordModel sessions
 * and writes WaterModel rows, while onStatusUpdated does the same for the open session in real
 * time. Both paths run on the main thread and share the detached copies lastRecord and
 * lastWorkRecord, and every result is published through BehaviorSubjects.
 */
package com.braroto.tovinapp.device.pencap.controller

import android.util.Log

import com.braroto.tovinapp.MainApplication
import com.braroto.tovinapp.device.ble.Client
import com.braroto.tovinapp.device.ble.ClientManager
import com.braroto.tovinapp.device.controller.DeviceController
import com.braroto.tovinapp.device.model.DeviceModel
import com.braroto.tovinapp.device.model.WorkRecordModel
import com.braroto.tovinapp.device.pencap.model.PencapRecordModel
import com.braroto.tovinapp.garden.model.WaterModel
import com.braroto.tovinapp.model.MainRealm
import com.braroto.tovinapp.model.Preferences
import com.braroto.tovinapp.util.days
import com.braroto.tovinapp.util.startOfDay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.properties.Delegates

class PencapController(model: DeviceModel) : DeviceController(model) {

	companion object {
		internal const val TAG = "PencapController"
		val defaultName = "我的笔套"
		// 浇水的时间间隔
		const val waterTime = 3 * 60 * 1000 // 三分钟

		private val formatter = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
	}

	/**
	 * The initial value is None. Scanning is set after a disconnect or a failed connect,
	 * Connecting once the link is up, Connected after GATT discovery, and SyncRecord while history
	 * is being pulled.
	 */
	enum class State {
		None,
		Scanning,
		Connecting,
		Connected,
		SyncRecord,
	}

	/**
	 * onStatusUpdated sets battery ranks to High or Low, and sets handle and sitting ranks to
	 * None, High or Low.
	 */
	enum class Rank {
		None,
		VeryHigh,
		High,
		Medium,
		Low,
		VeryLow,
	}

	var pencapClient : PencapClient? = null
	private var discoverClientDisposable : Disposable? = null
	private var stateDisposable : Disposable? = null

	/**
	 * Assigned in init. Reading it before that assignment throws.
	 */
	var workRecordSortedResults : RealmResults<WorkRecordModel> by Delegates.notNull()

	/**
	 * Records dated before this first-startup time keep their place in lastRecord but are not
	 * analysed into work sessions.
	 */
	private val invalidStartTime = Date(Preferences.firstStartupTime)
	private val invalidEndTime : Date

	private val stateSubject = BehaviorSubject.createDefault(State.None)
	val stateObservable : Observable<State> get() = stateSubject

	private val syncTimeSubject = BehaviorSubject.createDefault(Date(0))
	val syncTimeObservable : Observable<Date> get() = syncTimeSubject

	private val syncProgressSubject = BehaviorSubject.createDefault(0)
	val syncProgressObservable : Observable<Int> get() = syncProgressSubject

	private val todayWorkTimeSubject = BehaviorSubject.createDefault(0L)
	private var todayWorkTime : Long = 0 // second
	private var todayWorkRecordResults: RealmResults<WorkRecordModel>? = null
	val todayWorkTimeObservable : Observable<Long> get() = todayWorkTimeSubject

	private val todayWaterSubject = BehaviorSubject.createDefault(0)
	private var todayWaterResults: RealmResults<WaterModel>? = null

	val todayWaterObservable : Observable<Int> get() = todayWaterSubject
	/**
	 * The !! cannot fail here, because each subject is created with a default value.
	 */
	val todayWater : Int get() = todayWaterSubject.value!!

	private val continuousDaysSubject = BehaviorSubject.createDefault(0)
	val continuousDaysObservable : Observable<Int> get() = continuousDaysSubject
	val continuousDays : Int get() = continuousDaysSubject.value!!

	private val currentWorkTimeSubject = BehaviorSubject.createDefault(0L)
	val currentWorkTimeObservable : Observable<Long> get() = currentWorkTimeSubject
	val currentWorkTime : Long get() = currentWorkTimeSubject.value!!

	private val currentGoodWorkTimeSubject = BehaviorSubject.createDefault(0L)
	val currentGoodWorkTimeObservable : Observable<Long> get() = currentGoodWorkTimeSubject
	val currentGoodWorkTime : Long get() = currentGoodWorkTimeSubject.value!!

	private val batteryRankSubject = BehaviorSubject.createDefault(Rank.None)
	val batteryRankObservable : Observable<Rank> get() = batteryRankSubject
	val batteryRank : Rank get() = batteryRankSubject.value!!

	private val sittingRankSubject = BehaviorSubject.createDefault(Rank.None)
	val sittingRankObservable : Observable<Rank> get() = sittingRankSubject
	val sittingRank : Rank get() = sittingRankSubject.value!!

	private val handleRankSubject = BehaviorSubject.createDefault(Rank.None)
	/**
	 * Emits the handle rank that onStatusUpdated derives from the live pen-cap state.
	 */
	val pencapStateObservable : Observable<Rank> get() = handleRankSubject
	val pencapState : Rank get() = handleRankSubject.value!!

	private var lastRecord : PencapRecordModel? = null
	private var lastWorkRecord : WorkRecordModel? = null
	private var todayLastWorkRecord : WorkRecordModel? = null

	private var statusDisposable : Disposable? = null

	private var recordStatusDisposable : Disposable? = null
	private var recordDataDisposable : Disposable? = null
	private var syncProgressDisposable : Disposable? = null

	private var activeTime = Date(0)
	private var applicationStateDisposable : Disposable? = null

	/**
	 * Sums today's session lengths in whole seconds from startTime to syncTime. For example, a
	 * session started at 10:00:00 and synced at 10:05:30 adds 330. Every record must have both
	 * times set, or the !! throws.
	 */
	private val todayWorkRecordResultsListener = RealmChangeListener<RealmResults<WorkRecordModel>> { workRecordResults ->
		this.todayWorkTime = 0L

		for (record in workRecordResults) {
			this.todayWorkTime += ((record.syncTime!!.time - record.startTime!!.time) / 1000).toInt()
		}

		Log.i(TAG, "todayWorkRecordResults todayWorkTime: ${todayWorkTime}, record count: ${workRecordResults.size}")
		todayWorkTimeSubject.onNext(todayWorkTime)
		// Results are in query order, so this holds the last row Realm returned for today.
		todayLastWorkRecord = if (workRecordResults.isEmpty()) null else workRecordResults.last()
	}

	private fun updateTodayQuery() {
		// The old result set is detached before it is replaced, so a query built on a previous day
		// stops updating the subjects.
		todayWorkRecordResults?.removeChangeListener(todayWorkRecordResultsListener)
		// findAllAsync returns at once, and the listener fires when the results load and on every
		// later change.
		todayWorkRecordResults = MainRealm.realm.where(WorkRecordModel::class.java)
				.equalTo("deviceModelNumber", modelNumber)
				.greaterThan("startTime", Date().startOfDay())
				.findAllAsync()
		todayWorkRecordResults?.addChangeListener(todayWorkRecordResultsListener)

		todayWaterResults?.removeChangeListener(todayWaterResultsListener)
		todayWaterResults = MainRealm.realm.where(WaterModel::class.java)
				.equalTo("deviceModelNumber", modelNumber)
				.greaterThan("gainTime", Date().startOfDay())
				.findAllAsync()
		todayWaterResults?.addChangeListener(todayWaterResultsListener)
	}

	/**
	 * Each WaterModel row counts as one water, so today's water is the number of matching rows.
	 */
	private val todayWaterResultsListener = RealmChangeListener<RealmResults<WaterModel>> { waterResults ->
		todayWaterSubject.onNext(waterResults.size)
	}

	/**
	 * Tears down the connection and the discovery search so that the controller can be dropped.
	 */
	override fun willRemove() {
		pencapClient?.disconnect()
		pencapClient = null
		ClientManager.stopDiscover(discoverClientDisposable)
		stateDisposable?.dispose()
	}

	private var modelNumber : String

	init {
		// The device model must carry a model number, because every query here filters on it.
		modelNumber = model.modelNumber!!

		Log.d(TAG, "invalidStartTime: ${invalidStartTime}")
		val cal = Calendar.getInstance()
		cal.set(2026, 1, 1, 0, 0, 0)
		invalidEndTime = cal.time

		discover()

		// update lastRecord
		MainRealm.realm.where(PencapRecordModel::class.java)
				.equalTo("deviceModelNumber", modelNumber).findAll().apply {
				if (!isEmpty()) {
					// copyFromRealm detaches the object, so later field changes need no
					// transaction until they are written back with copyToRealmOrUpdate.
					lastRecord = MainRealm.realm.copyFromRealm(last()!!)
					syncTimeSubject.onNext(last()!!.date!!)
				}
			}

		// update lastWorkRecord
		MainRealm.realm.where(WorkRecordModel::class.java)
				.equalTo("deviceModelNumber", modelNumber).findAll().apply {
					if (!isEmpty()) {
						lastWorkRecord = MainRealm.realm.copyFromRealm(last()!!)
					}
				}

		// Sorted newest first, so that the streak count below can walk back from today.
		workRecordSortedResults = MainRealm.realm.where(WorkRecordModel::class.java)
				.equalTo("deviceModelNumber", modelNumber)
				.findAllSortedAsync("startTime", Sort.DESCENDING)
		workRecordSortedResults.addChangeListener { workRecordResults : RealmResults<WorkRecordModel> ->
			Log.d(TAG, "workRecordSortedResults ChangeListener: ${workRecordResults.size}")

			if (workRecordResults.isEmpty()) {
				continuousDaysSubject.onNext(0)
				Log.d(TAG, "workRecordResults.isEmpty continuousDays = 0")
			} else {
				// Example: records dated today, today, yesterday and two days ago give 1 for the
				// first record. The second today is skipped, and the next two each match today -
				// 1, so the count ends at 3. If the newest record is from yesterday, the count
				// starts at 0 and still reaches 1. Any gap longer than a day stops the loop.
				var today = Date().days()
				var continuousDays = if (today == workRecordResults[0]!!.startTime!!.days()) 1 else 0

				// 按开始时间倒序，遇到间隔超过一天的记录即停止计数
				for (record in workRecordResults) {
					val date = record.startTime!!.days()
					if (today == date + 1) {
						++continuousDays
						today = date
					} else if (today == date) {

					} else {
						break
					}
				}

				continuousDaysSubject.onNext(continuousDays)
				Log.d(TAG, "continuousDays: $continuousDays")
			}
		}

		// Rebuilds today's queries whenever the app is activated on a day that differs from the
		// last activation.
		applicationStateDisposable = MainApplication.instance.applicationStateSubject
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { applicationState ->
					Log.i(TAG, "applicationState: $applicationState")
					when(applicationState) {
						MainApplication.ApplicationState.Active -> {
							val date = Date()
							// Today's queries are bounded by startOfDay at the time they are
							// built, so they are built on the first activation and rebuilt when
							// the app becomes active on a new day.
							if (date.startOfDay() != activeTime.startOfDay()) {
								activeTime = date
								updateTodayQuery()
							}
						}
						else -> {}
					}
				}
	}

	fun discover() {
		// Clients found before this controller existed are checked first. Only one client is
		// taken, and the method returns as soon as it is found.
		for (client in ClientManager.discoveredClients) {
			if (pencapClient == null && client is PencapClient && client.modelNumber == model.modelNumber) {
				Log.d(TAG, "discover pencap client: ${client.modelNumber}")
				pencapClient = client
				onDiscover()
				return
			}
		}

		// Otherwise it waits for future discoveries. The pencapClient == null guard ignores
		// matches that arrive after a client is already held.
		discoverClientDisposable = ClientManager.discoverClient()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { client ->
				if(pencapClient == null && client is PencapClient && client.modelNumber == modelNumber) {
					Log.d(TAG, "discover pencap client: ${client.modelNumber}")
					pencapClient = client
					onDiscover()
				}
			}
	}

	/**
	 * Starts the connection and maps the client's BLE states onto this controller's State and onto
	 * its record subscriptions.
	 */
	fun onDiscover() {
		Log.d(TAG, "discover pencap client: ${pencapClient?.modelNumber}")
		pencapClient?.connect()

		stateDisposable = pencapClient?.stateObservable?.observeOn(AndroidSchedulers.mainThread())
				?.subscribe { state: Client.State ->
					Log.d(TAG, "pencap: ${pencapClient?.modelNumber}, state: $state")

					when(state) {
						Client.State.Connected -> {
							// Services must be discovered before the record service handler can be
							// used, so the state only reaches Connected at GattDiscovered.
							pencapClient?.discoverServices()
							stateSubject.onNext(State.Connecting)
						}
						Client.State.GattDiscovered -> {
							ClientManager.stopDiscover(discoverClientDisposable)
							// 停止搜索，可以再次搜索
							discoverClientDisposable = null
							stateSubject.onNext(State.Connected)

							recordStatusDisposable = pencapClient?.pencapRecordServiceHandler
								?.getStatusObservable()?.observeOn(AndroidSchedulers.mainThread())
								?.subscribe { status ->
									onRecordStatusUpdated(status)
								}

							// Records are collected in 100 ms windows on the io scheduler, so each
							// non-empty batch is written in a single Realm transaction instead of
							// one transaction per record.
							recordDataDisposable = pencapClient?.pencapRecordServiceHandler
								?.getRecordObservable()
								?.buffer(100, TimeUnit.MILLISECONDS, Schedulers.io())
								?.observeOn(AndroidSchedulers.mainThread())
								?.subscribe { records ->
									if(records.isEmpty()) {
										return@subscribe
									}

									// On the main thread, where onStatusUpdated also changes
									// lastWorkRecord.
									MainRealm.realm.executeTransaction {
										for (record in records) {
											addRecord(it, record)
										}
									}
								}
						}
						Client.State.Disconnected -> {
							// Every subscription tied to the lost client is disposed, and then
							// discovery runs again, so a reconnect builds fresh ones.
							pencapClient = null
							stateSubject.onNext(State.Scanning)
							stateDisposable?.dispose()
							stateDisposable = null

							recordStatusDisposable?.dispose()
							recordStatusDisposable = null

							recordDataDisposable?.dispose()
							recordDataDisposable = null

							statusDisposable?.dispose()
							statusDisposable = null

							discover()
						}
						// A failed connect drops its state subscription and tries again.
						Client.State.ConnectingError -> {
							pencapClient = null
							stateSubject.onNext(State.Scanning)
							stateDisposable?.dispose()
							stateDisposable = null
							discover()
						}
						else -> {}
					}
				}
	}

	/**
	 * Live status is subscribed only after history sync, so onStatusUpdated works on a
	 * lastWorkRecord that already reflects the synced records. The 200 ms debounce delivers only
	 * the last status of a burst.
	 */
	private fun onSyncCompleted() {
		statusDisposable?.dispose()
		statusDisposable = pencapClient?.pencapServiceHandler?.statusObservable
			?.observeOn(AndroidSchedulers.mainThread())
			?.debounce(200, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
			?.subscribe { status ->
				onStatusUpdated(status)
			}
	}

	internal fun onRecordStatusUpdated(status: PencapRecordServiceHandler.Status) {
		Log.d(TAG, "onRecordStatusUpdated: $status")

		// status.next 指向下一条待记录的编号

		if ((status.next - status.start) <= 1) {
			// 无需同步
			Log.e(TAG, "((status.next - status.start) <= 1)")
			onSyncCompleted()
			return
		}

		// Example: with start 0 and next 10, end is 9. If lastRecord.id is 5, sync(5, 9, true)
		// runs. If lastRecord.id is 9 or higher, start stays -1 and nothing is synced.
		val end = status.next - 1
		var start = -1
		if (lastRecord == null) {
			start = status.start
		} else {
			if (lastRecord!!.id < end) {
				start = lastRecord!!.id
			}
		}

		if (start < 0) {
			// 无可同步的记录
			onSyncCompleted()
		} else {
			// During the sync the state is SyncRecord. Completion sets it back to Connected and
			// subscribes to live status.
			stateSubject.onNext(State.SyncRecord)
			syncProgressDisposable = pencapClient?.pencapRecordServiceHandler
				?.sync(start, end, true)
				?.observeOn(AndroidSchedulers.mainThread())
				?.subscribe (
					{ progress ->
						Log.i(TAG, "sync progress: $progress")
						syncProgressSubject.onNext(progress)
					},
					{ throwable ->
						Log.i(TAG, "sync progress error: $throwable")
						// The error path only drops the subscription and does not call
						// onSyncCompleted.
						syncProgressDisposable?.dispose()
						syncProgressDisposable = null
					},
					{
						Log.i(TAG, "sync completed")
						stateSubject.onNext(State.Connected)
						syncProgressDisposable?.dispose()
						syncProgressDisposable = null

						onSyncCompleted()
					}
				)
		}
	}

	private fun updateGoodWorkTime() {
		val date = Date()
	}

	private fun onStatusUpdated(status : PencapServiceHandler.Status) {
		Log.v(TAG, "onStatusUpdated: $status")
		val now = Date()

		// The thresholds form a band. From Low the rank only rises to High above 470, and from any
		// other rank it only falls to Low below 430. A reading between 430 and 470 keeps the
		// current rank, so the first reading leaves it at None unless it is below 430.
		if (batteryRank == Rank.Low) {
			if (status.battery > 470) {
				batteryRankSubject.onNext(Rank.High)
			}
		} else {
			if (status.battery < 430) {
				batteryRankSubject.onNext(Rank.Low)
			}
		}

		when(status.state) {
			PencapState.Idle, PencapState.Normal, PencapState.Sleep, PencapState.Horizontal -> {
				handleRankSubject.onNext(Rank.None)
				sittingRankSubject.onNext(Rank.None)
			}
			PencapState.Vertical -> {
				handleRankSubject.onNext(Rank.High)
				sittingRankSubject.onNext(Rank.High)
			}
			PencapState.HandleWarning -> {
				handleRankSubject.onNext(Rank.Low)
			}
			PencapState.SittingWarning -> {
				sittingRankSubject.onNext(Rank.Low)
			}
			else -> {}
		}

		// Good work time is shown only for an open session, one with no endTime, whose
		// statisticTime is set. Otherwise the value is reset to 0, and it is emitted only when it
		// changes.
		if (lastWorkRecord == null) {
			if (currentGoodWorkTime != 0L) {
				currentGoodWorkTimeSubject.onNext(0)
			}
			return
		}

		if (lastWorkRecord!!.endTime != null) {
			if (currentGoodWorkTime != 0L) {
				currentGoodWorkTimeSubject.onNext(0)
			}
			return
		}

		if (lastWorkRecord!!.statisticTime == null) {
			if (currentGoodWorkTime != 0L) {
				currentGoodWorkTimeSubject.onNext(0)
			}
			return
		}

		val statisticTime = lastWorkRecord!!.statisticTime!!.time
		// Milliseconds since the last water was granted.
		currentGoodWorkTimeSubject.onNext(now.time - statisticTime)

		var stateChanged = false
		var newStatisticTime = statisticTime
		// Example: statisticTime 10:00 and now 10:07. The loop grants water at 10:03 and again at
		// 10:06, then stops because only 1 minute remains. statisticTime becomes 10:06, and the
		// spare minute counts toward the next water.
		while ((now.time - newStatisticTime) > waterTime) {
			newStatisticTime += waterTime
			val water = WaterModel()
			water.deviceModelNumber = modelNumber
			water.gainTime = now
			water.syncTime = Date()
			water.source = WaterModel.Source.Pencap.value

			MainRealm.realm.executeTransaction {
				MainRealm.realm.copyToRealm(water)
			}

			lastWorkRecord!!.waterCount++
			stateChanged = true

			Log.i(TAG, "onStatusUpdated got water at: ${formatter.format(Date(newStatisticTime))}")
		}

		if (newStatisticTime != lastWorkRecord!!.statisticTime!!.time) {
			lastWorkRecord!!.statisticTime = Date(newStatisticTime)
			stateChanged = true
		}

		// lastWorkRecord is a detached object, so its changes are persisted here in one write.
		if (stateChanged) {
			MainRealm.realm.executeTransaction {
				MainRealm.realm.copyToRealmOrUpdate(lastWorkRecord!!)
			}
		}
	}


	// ---------------------------------------- 以下为数据分析代码 ----------------------------------------

	fun addRecord(asyncRealm: Realm, pencapRecord: PencapRecordServiceHandler.Record) {
		Log.i(TAG, "addRecord record async: $pencapRecord")

		// The device time is in seconds and is converted to milliseconds.
		val date = Date(pencapRecord.time * 1000L)

		val record = PencapRecordModel()
		record.deviceModelNumber = modelNumber
		record.id = pencapRecord.id
		record.date = date
		record.state = pencapRecord.state.value
		record.luminance = pencapRecord.luminance
		record.distance = pencapRecord.distance

		val preRecord = lastRecord

		// With no previous record there is nothing to compare against, so the record is stored and
		// no session logic runs.
		if (preRecord == null) {
			// records 无记录，无需比较情况，直接写入 lastRecord、realm
			if (record.date.after(invalidStartTime)) {
				syncTimeSubject.onNext(record.date)
			}
			lastRecord = record
			asyncRealm?.copyToRealm(record)
			Log.i(TAG, "records.isEmpty add first record id:${record.id}")
			return
		} else {
			// 无需判断record是否合法，直接作为sync, 显示sync状态
			if (record.date.after(invalidStartTime)) {
				syncTimeSubject.onNext(record.date)
			} else {
				// 出现一段未设置Startup的时间，修改此时间以便显示State
				record.date = preRecord.date
				syncTimeSubject.onNext(record.date)
			}

			lastRecord = record
			asyncRealm?.copyToRealm(record)

			if (date.before(invalidStartTime)) {
				// 此部分不做分析，只完成lastRecord(PencapRecordModel)的管理
				Log.w(TAG, "record.date.before(invalidStartTime)  id:${record.id}, date: ${formatter.format(record.date)}")

				if (lastWorkRecord == null) {
					// 没有正在记录的workRecord
					return
				}

				// 需要把上次的work record完成
				if (lastWorkRecord != null && lastWorkRecord!!.endTime == null) {
					// The open session is closed at its last sync time, because the device clock
					// cannot be trusted past this point.
					lastWorkRecord!!.endTime = lastWorkRecord!!.syncTime
					asyncRealm?.copyToRealmOrUpdate(lastWorkRecord!!)
					Log.i(TAG, "complete last unfinished work record endTime: ${formatter.format(lastWorkRecord!!.endTime)}")

					lastWorkRecord = null
				}

				// The record has already been saved and set as lastRecord even when it is rejected
				// here or in the branches below. Only the session analysis is skipped.
				return
			} else if (record.date.after(invalidEndTime)) {
				// 无效的结束时间，不进行数据分析
				Log.w(TAG, "record.date.after(invalidEndTime)  id:${record.id}, date: ${formatter.format(record.date)}")
				return
			} else if (record.date.before(preRecord.date)) {
				// 非法记录，afterDate检查
				// 防止时间穿越
				Log.w(TAG, "record.date.before(preRecord.date)  id:${record.id}, date: ${formatter.format(record.date)}")
				return
			} else if (record.date.after(Date())) {
				// 原因与上一种情况相同
				Log.w(TAG, "record.date.after(Date())  id:${record.id}, date: ${formatter.format(record.date)}")
				return
			}
		}

		val lastState = pencapRecord.state

		// A new session starts only on a Vertical reading. Every other state is ignored while no
		// session is open.
		if (lastWorkRecord == null) {
			// 无未结束的workRecord，即使为连续记录现在开始state必须为站立
			if (lastState == PencapState.Vertical) {
				// 新的workRecord开始记录
				val workRecord = WorkRecordModel()
				workRecord.primaryKey = MainRealm.getNextWorkRecordPrimaryKey()
				workRecord.deviceModelNumber = modelNumber
				workRecord.startTime = record.date
				workRecord.syncTime = record.date
				// statisticTime starts at the session start, so the first water comes once
				// waterTime has passed.
				workRecord.statisticTime = record.date

				lastWorkRecord = workRecord

				asyncRealm?.copyToRealm(workRecord)
				Log.i(TAG, "new work record id:${record.id}, date: ${formatter.format(record.date)}")
			}
		} else {
			// This keeps a reference for the write below, because lastWorkRecord is set to null
			// when the session ends.
			val currentWorkRecord = lastWorkRecord!!
			if (lastState == PencapState.Sleep || lastState == PencapState.Horizontal) {
				// 正在记录的workRecord的结束时间为当前时间点
				if (lastWorkRecord!!.statisticTime != null) {
					// 结束之前发送water
					var statisticTime = lastWorkRecord!!.statisticTime!!.time
					// Water still owed up to this record is paid out before the session closes.
					// Each water is stamped with the record's date, not its slot time.
					while ((record.date.time - statisticTime) > waterTime) {
						statisticTime += waterTime
						lastWorkRecord!!.waterCount++

						var water = WaterModel()
						water.deviceModelNumber = modelNumber
						water.gainTime = record.date
						water.syncTime = Date()
						water.source = WaterModel.Source.Pencap.value
						asyncRealm!!.copyToRealm(water)

						Log.i(TAG, "Finish record got water at: ${Date(statisticTime)}")
					}

					lastWorkRecord!!.statisticTime = null
				}

				lastWorkRecord!!.syncTime = record.date
				lastWorkRecord!!.endTime = record.date

				Log.i(TAG, "End work record ${lastWorkRecord}")

				lastWorkRecord = null
			} else {
				// 否则为正常移动记录
				// 更新workRecord
				val workTime = (record.date.time - lastWorkRecord!!.startTime!!.time) / 1000L
				lastWorkRecord!!.syncTime = record.date


				if (lastWorkRecord!!.statisticTime != null) {
					var statisticTime = lastWorkRecord!!.statisticTime!!.time
					while ((record.date.time - statisticTime) > waterTime) {
						statisticTime += waterTime
						var water = WaterModel()
						water.deviceModelNumber = modelNumber
						water.gainTime = record.date
						water.syncTime = Date()
						water.source = WaterModel.Source.Pencap.value

						asyncRealm!!.copyToRealm(water)
						lastWorkRecord!!.waterCount++

						Log.i(TAG, "Continue record got water at: ${formatter.format(Date(statisticTime))}")
					}

					// statisticTime 记录的是最后一次给水的时间
					if (lastState == PencapState.Vertical || lastState == PencapState.Pressed || lastState == PencapState.Normal ) {
						// 下次继续给水
						if (statisticTime != lastWorkRecord!!.statisticTime!!.time) {
							lastWorkRecord!!.statisticTime = Date(statisticTime)
						}
					} else {
						// 无需给水
						lastWorkRecord!!.statisticTime = null
					}

					if (lastState == PencapState.HandleWarning || lastState == PencapState.SittingWarning) {
						lastWorkRecord!!.warningCount++
					}
				} else {
					if (lastState == PencapState.Vertical) {
						// 下次开始给水
						lastWorkRecord!!.statisticTime = record.date
					}
				}

				Log.d(TAG, "continue work record id:${record.id}, date: ${formatter.format(record.date)}, workTime: ${workTime}, warningCount: ${lastWorkRecord!!.warningCount}")
			}

			// copyToRealmOrUpdate writes the session's changes, including closing or water counts,
			// as part of the caller's batch transaction.
			asyncRealm?.copyToRealmOrUpdate(currentWorkRecord)
		}
	}

	override val isConnected: Boolean
		get() = false
}
