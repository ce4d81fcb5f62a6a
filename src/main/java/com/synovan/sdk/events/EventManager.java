/*
 * Queues event records in memory and hands them to tasks on LooperThread. Every batchSize events
 * go to an EventInsertTask. When the pending count reaches maxEvents, or a type-six event has the
 * provider text "Mediation", the list goes to an EventSendTask instead. A single shared instance
 * holds the list, the count and the settings, and the log methods are synchronized so their list
 * swaps do not interleave. Without a database, events only pile up in memory.
 */
package com.synovan.sdk.events;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import com.synovan.sdk.config.ClientInfo;
import com.synovan.sdk.utils.DeviceInfo;
import com.synovan.sdk.utils.ReportSender;

public class EventManager {
    // event type ids
    @SuppressWarnings("unused")
    private final int eventTypeOne = 1;
    @SuppressWarnings("unused")
    private final int eventTypeTwo = 2;
    private final int eventTypeThree = 3;
    private final int eventTypeFour= 4;
    private final int eventTypeFive = 5;
    private final int eventTypeSix = 6;
    private final int eventTypeSeven = 7;
    private final int eventTypeEight = 8;
    private final int eventTypeNine = 9;
    private final int eventTypeTen = 10;
    private final int eventTypeEleven = 11;
    private final int eventTypeTwelve = 12;
    private final int eventTypeThirteen = 13;
    private final int eventTypeFourteen = 14;
    private final int eventTypeFifteen = 15;
    private final int eventTypeSixteen = 16;

	private final String defaultUrl = "http://delivery.adnetwork.example/mediation/";
	private final int defaultBatchCount = 20;
	private final int defaultMaxCount = 100;
	
	private static EventManager instance;
	private EventDatabase database;
	private ArrayList<EventRecord> pendingEvents;
	private int pendingCount;
	private int sessionDepth;
	
	private int maxEvents = defaultMaxCount;
	private int batchSize = defaultBatchCount;
	private String serverUrl = defaultUrl;
	private boolean enabled = true;

	/**
	 * The block below runs only when the instance was built by getInstanceNoContext, since the
	 * context constructor already sets a database. It then creates the database and posts a send
	 * task with an empty list, plus a ReportSender.
	 */
	public static synchronized EventManager getInstance(Context context) {
		if (instance == null) {
			instance = new EventManager(context);
		}
		if (instance.database == null) {
			instance.database = new EventDatabase(context);
			JSONObject jsonClientInfo = DeviceInfo.getDeviceInfo(context);
			LooperThread.getInstance().post(new EventSendTask(instance.database, instance.serverUrl, jsonClientInfo, new ArrayList<EventRecord>()));
			LooperThread.getInstance().post(new ReportSender(context));
		}
		return instance;
	}
	
	public static synchronized EventManager getInstanceNoContext() {
		if (instance == null) {
			instance = new EventManager();
		}
		return instance;
	}

	private EventManager() {
		initState();
	}

	private EventManager(Context context) {
		initState();
		database = new EventDatabase(context);
	}

	/**
	 * sessionDepth starts at 1 and nothing in this class changes it; every record is stamped with
	 * it.
	 */
	private void initState() {
		sessionDepth = 1;
		pendingEvents = new ArrayList<EventRecord>();
		pendingCount = 0;
	}

	/**
	 * Values of zero or below are ignored and the previous size is kept; setMaxEvents follows the
	 * same rule.
	 */
	public void setBatchSize(int batchSize) {
		if(batchSize > 0) {
			this.batchSize = batchSize;
		}
	}

	public void setMaxEvents(int maxEvents) {
		if(maxEvents > 0) {
			this.maxEvents = maxEvents;
		}
	}

	public void setServerUrl(String serverUrl) {
		if (!TextUtils.isEmpty(serverUrl)) {
			this.serverUrl = serverUrl;
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Status events are type four, and the boolean is stored on the record as 1 or 0.
	 */
	public synchronized void logEventWithStatus(String data, boolean status){
		addEvent(new EventRecord(eventTypeFour, data, DeviceInfo.getCurrentTimeMillis(), sessionDepth, status));
	}

    public synchronized void logEventTwelve(String data) {
    	// eventTypeTwelve type event
		addEvent(new EventRecord(eventTypeTwelve, data, DeviceInfo.getCurrentTimeMillis(), sessionDepth));
	}

    public synchronized void logEventThirteen(String data) {
		// eventTypeThirteen type event
		addEvent(new EventRecord(eventTypeThirteen, data, DeviceInfo.getCurrentTimeMillis(), sessionDepth));
	}

    public synchronized void logEventFourteen(String data) {
		// eventTypeFourteen type event
		addEvent(new EventRecord(eventTypeFourteen, data, DeviceInfo.getCurrentTimeMillis(), sessionDepth));
	}

    public synchronized void logEventSixteen(String data) {
		// eventTypeSixteen type event
		addEvent(new EventRecord(eventTypeSixteen, data, DeviceInfo.getCurrentTimeMillis(), sessionDepth));
	}

    /*====================================================================*/
    /*               P R I V A T E   M E T H O D S                        */
    /*====================================================================*/	
	
	private void addEvent(EventRecord eventRecord) {
		// Disabled or null events are dropped before they are counted.
		if( (eventRecord == null) || !enabled ) {
			return;
		}

		pendingEvents.add(eventRecord);
		// pendingCount is not reset when a batch goes to the insert task, so it counts every event
		// since the last send task. With the defaults, events 20, 40, 60 and 80 each post an
		// insert batch, and event 100 posts a send task carrying events 81 to 100.
		pendingCount++;

		if(database != null) {
			// The flush check comes first, so an event that both fills a batch and needs a flush
			// goes to a send task, not an insert task.
			if(isFlushRequired(eventRecord)) {
				JSONObject clientInfo = ClientInfo.getInstance().toJson();
				LooperThread.getInstance().post(new EventSendTask(database, serverUrl, clientInfo, pendingEvents));
				// The posted list now belongs to the task, so a fresh list is made; clearing the
				// old one would change it while the worker thread reads it.
				pendingEvents = new ArrayList<EventRecord>();
				pendingCount = 0;
			} else if(isBatchFull(pendingEvents)) {
				LooperThread.getInstance().post(new EventInsertTask(database, pendingEvents));
				pendingEvents = new ArrayList<EventRecord>();
			}
		}
	}

	private boolean isFlushRequired(EventRecord eventRecord) {
		// The second clause uses the running count, not the list size.
		return (((eventRecord.getEventId() == eventTypeSix) && "Mediation".equals(eventRecord.getProvider())) || (pendingCount >= maxEvents));
	}

	private boolean isBatchFull(ArrayList<EventRecord> pendingEvents) {
		return ((pendingEvents != null) && (pendingEvents.size() >= batchSize));
	}
}
