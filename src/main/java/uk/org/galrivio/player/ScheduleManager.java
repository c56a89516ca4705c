/*
 * Works out what the player should show from the downloaded schedule file and publishes the result
 * on the EventBus. assessSchedule is the entry point: it calls loadFromFile, which fills the
 * shared items, commands and dependants fields through parseItem. It then adds exclusive items for
 * queued downloads, and makes three getScheduleItems passes to split the items into defaults,
 * overlays and interrupts. It posts a new PlayerGroups only when the result differs from the lists
 * the caller passed in. It runs due scheduled commands and books the next assessment at
 * nextUpdate, which getScheduleItems moves earlier while it checks item windows.
 */
package uk.org.galrivio.player;

import android.content.Context;

import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.command.ScheduledCommand;
import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.error.InvalidScheduleException;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.BlacklistDisabledEvent;
import uk.org.galrivio.messages.NextScheduleUpdateEvent;
import uk.org.galrivio.messages.PlayerGroups;
import uk.org.galrivio.messages.DefaultLayoutEvent;
import uk.org.galrivio.messages.QueuedDownload;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class ScheduleManager
{
    /**
     * Log tag used for the warning and error entries this class submits.
     */
    private final String TAG = "XFA:ScheduleManager";
    private Context context;
    // Schedule
    private final String scheduleFileName = "schedule.xml";

    /**
     * Every item known for this assessment: parsed layouts, defaults and overlays, plus the
     * exclusive items built from downloads. It is cleared only at the start of loadFromFile.
     */
    private ArrayList<ScheduleItem> items = new ArrayList<>();
    /**
     * Commands parsed from the schedule. Each is run at most once, keyed in executedCommands by
     * its code and date.
     */
    private ArrayList<ScheduledCommand> commands = new ArrayList<>();
    // A new manager is built for each assessment: the commands already run are remembered
    // across them
    private static final Set<String> executedCommands = new HashSet<>();
    /**
     * File ids from the schedule's global dependants element. If any of them is missing, a note is
     * added to the status text, but items are still scheduled.
     */
    private ArrayList<String> dependants = new ArrayList<>();
    /**
     * Time of the next assessment. getScheduleItems pulls it towards the nearest window edge, and
     * assessSchedule caps it and moves it earlier for pending commands.
     */
    private LocalDateTime nextUpdate;
    private DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Default layout most recently announced by DefaultLayoutEvent, so the same default is not
     * posted twice.
     */
    private ScheduleItem currentItem;
    /**
     * Layout currently on screen, set by each assessSchedule call. getScheduleItems skips the file
     * checks for this layout unless modified layouts are set to expire.
     */
    private int currentLayoutId = 0;

    public ScheduleManager(Context context)
    {
        this.context = context;
    }

    /**
     * Each argument list holds the groups the caller has now. They are compared with the freshly
     * computed groups so that PlayerGroups is posted only on a change. In the licence mode 3
     * branch, the file is not read and only the splash item is published.
     */
    public void assessSchedule(ArrayList<ScheduleItem> defaultLayouts,
                               ArrayList<ScheduleItem> layoutOverlays,
                               ArrayList<QueuedDownload> downloads,
                               int currentLayoutId,
                               ArrayList<ScheduleItem> interrupts) {
        LocalDateTime now = LocalDateTime.now();
        this.currentLayoutId = currentLayoutId;
        try {

            ArrayList<ScheduleItem> defaults = new ArrayList<>();
            ArrayList<ScheduleItem> overlays = new ArrayList<>();
            ArrayList<ScheduleItem> interruptSchedules = new ArrayList<>();

            boolean dependantsMet = true;
            boolean scheduleChanged = false;


            if(AppState.getLicenceMode(getContext()) != 3) {

                try {
                    // reload the schedule from file
                    loadFromFile();

                } catch (InvalidScheduleException e) {
                    // The file was read but could not be parsed, so the caller's current lists
                    // stand in for the schedule and are re-evaluated as if they were parsed items.
                    items.addAll(defaultLayouts);
                    items.addAll(layoutOverlays);
                    items.addAll(interrupts);
                    XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.LEVEL_WARNING, TAG, "Reused the existing schedule of " + items.size() + " items after invalid schedule exception"));
                }

                // Downloads that report ready are dropped first. Each remaining one that does not
                // need a download becomes an exclusive item.
                if (downloads.size() > 0) {
                    removeInvalidLayouts(downloads);
                    addLayoutItems(downloads);
                }

                // A single missing global dependant is enough to set dependantsMet to false. The
                // loop stops at the first missing file.
                if (dependants.size() > 0) {
                    for (String id : dependants) {
                        if (!FileManager.getInstance(getContext()).isFileAvailable(getContext(), id)) {
                            dependantsMet = false;
                            break;
                        }
                    }
                }

                // Any incoming default with layout id 0 forces the groups to be republished.
                for (ScheduleItem item : defaultLayouts) {
                    if (item.layoutId == 0) {
                        scheduleChanged = true;
                        break;
                    }
                }

                // With nothing scheduled, for instance when the file has not been downloaded yet,
                // only the splash item is published and the change is forced.
                if (items.size() == 0) {
                    defaults.add(ScheduleItem.createSplash());
                    scheduleChanged = true;
                } else {
                    // The three passes must run after items is complete. Each pass also updates
                    // nextUpdate, and the defaults pass may post a DefaultLayoutEvent.
                    defaults = getScheduleItems(false, false);
                    overlays = getScheduleItems(true, false);
                    interruptSchedules = getScheduleItems(false, true);
                }

                if (!scheduleChanged) {
                    // The three comparisons ignore order. For example, a current [A, B] against a
                    // computed [B, A] counts as unchanged, but [A] against [A, A] counts as
                    // changed.
                    if (!listsMatch(defaultLayouts, defaults))
                        scheduleChanged = true;
                    if (!listsMatch(layoutOverlays, overlays))
                        scheduleChanged = true;
                    if (!listsMatch(interrupts, interruptSchedules))
                        scheduleChanged = true;
                }
            }else{
                defaults.add(ScheduleItem.createSplash());
                dependantsMet = true;
                scheduleChanged = true;
            }

            if (scheduleChanged) {
                EventBus.getDefault().post(new BlacklistDisabledEvent());

                StringBuilder status = new StringBuilder();

                // Builds one summary entry per item. For example, an enabled default 12 gives "12
                // (D), ", and a disabled overlay 7 gives "7* (O), ".
                for(ScheduleItem item: items) {

                    status.append(item.layoutId);
                    status.append(item.isEnabled ? "" : "*");
                    status.append(item.showAlways ? " (D)" : "");
                    status.append(item.exclusive ? " (A)" : "");
                    status.append(item.isOverlay ? " (O)" : "");
                    status.append(item.hasPlayLimit() ? " (I)" : "");
                    status.append(", ");

                }
                if(!dependantsMet) {
                    status.append('\n');
                    status.append(getContext().getString(R.string.status_missing_global_dependencies));
                }

                PlayerGroups playerGroups = new PlayerGroups(defaults, overlays, interruptSchedules, status.toString());
                EventBus.getDefault().post(playerGroups);

            }

            // The next assessment is never more than 15 minutes away. For example, a nextUpdate 20
            // minutes ahead becomes now plus 5 minutes, while one 10 minutes ahead is kept.
            if(nextUpdate == null || nextUpdate.isAfter(now.plusMinutes(15))) {
                nextUpdate = now.plusMinutes(5);
            }

            // commands
            for (ScheduledCommand command : commands) {
                // A command is remembered as run only after a successful submit. An unknown
                // command code is logged and the command stays unexecuted.
                if (!executedCommands.contains(command.code + command.date) && !command.date.isBefore(now.minusMinutes(1))) {

                    // A command due within the next 10 seconds runs now. A later one instead pulls
                    // nextUpdate back to its own date, so the next assessment falls on it. For
                    // example, with nextUpdate at 12:05, a command at 12:03 moves it to 12:03.
                    if (command.date.isBefore(now.plusSeconds(10))) {
                        try {
                            XmdsTaskManager.submitCommand(new RunnableCommand(getContext(), AppSettings.getCommandByCode(command.code)));
                            executedCommands.add(command.code + command.date);
                        }catch(NoSuchElementException elementException) {
                            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.LEVEL_ERROR, "ScheduleManager - assessSchedule", "Unable to run command with code: " + command.code + ". " + elementException.getMessage()));
                        }

                    }else {
                        if(command.date.isBefore(nextUpdate))
                            nextUpdate = command.date;
                    }

                }
            }
        }catch(Exception e) {
            // Any failure during assessment retries the whole assessment 10 seconds later.
            nextUpdate = LocalDateTime.now().plusSeconds(10);
        }

        // never schedule the next update in the past
        if(nextUpdate.isBefore(now))
            nextUpdate = now.plusSeconds(60);

        // nextUpdate is handed to ScheduleChangeReceiver, which is also given the context, and the
        // same time is then posted so listeners see when the next assessment falls.
        ScheduleChangeReceiver.scheduleChange(getContext(), nextUpdate);

        EventBus.getDefault().post(new NextScheduleUpdateEvent(nextUpdate));

    }


    /**
     * Rebuilds items and commands from the schedule file's root children, reading layout, default,
     * dependants, command and overlays elements. Other tags are ignored. Only a parse error
     * reaches the caller, as InvalidScheduleException. A missing file or any other failure is
     * logged, and items keeps whatever was parsed before that point.
     */
    private void loadFromFile() throws InvalidScheduleException {

        try {
            // Clearing happens before the file is opened, so a missing file leaves an empty
            // schedule, which assessSchedule turns into the splash item.
            items.clear();
            commands.clear();

            FileInputStream fileInputStream = FileManager.getInstance(getContext()).openFile(getContext(), scheduleFileName);

            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final Document dom = db.parse(new InputSource(fileInputStream));

            NodeList elements = dom.getDocumentElement().getChildNodes();

            for (int i = 0; i < elements.getLength(); i++) {

                Node element = elements.item(i);

                if (!(element instanceof Element))
                    continue;

                Element el = (Element) element;

                String tagName = el.getTagName();

                if (tagName.equals("layout") || tagName.equals("default")) {

                    items.add(parseItem(el, tagName));

                } else if (tagName.equals("dependants")) {

                    try {
                        // The list is replaced only when the file has a dependants element. Each
                        // child element's text is taken as one file id.
                        dependants.clear();
                        NodeList dps = el.getChildNodes();
                        for (int k = 0; k < dps.getLength(); k++) {
                            Node child = dps.item(k);
                            if (!(child instanceof Element))
                                continue;
                            dependants.add(child.getTextContent());
                        }
                    }catch(Exception e) {
                        XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.LEVEL_ERROR, "ScheduleManager - loadFromFile", "Unable to parse global dependants. Ex = " + e.getMessage()));
                    }

                } else if (tagName.equals("command")) {

                    ScheduledCommand command = new ScheduledCommand();
                    command.code = el.getAttribute("code");
                    // The command date must match the yyyy-MM-dd HH:mm:ss pattern. A bad date
                    // throws, and the general handler below ends the parse.
                    command.date = dateFormat.parseLocalDateTime(el.getAttribute("date"));

                    commands.add(command);

                } else if (tagName.equals("overlays")) {

                    // Each element inside overlays is parsed with the type "overlays", so
                    // parseItem gives it full scheduling and marks it as an overlay.
                    NodeList subElements = el.getChildNodes();

                    for (int j = 0; j < subElements.getLength(); j++) {

                        Node subElement = subElements.item(j);

                        if (!(subElement instanceof Element))
                            continue;

                        Element el2 = (Element) subElement;

                        items.add(parseItem(el2, tagName));

                    }
                }
            }
        } catch (FileNotFoundException e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.LEVEL_WARNING, TAG, "The Schedule has not been downloaded yet."));
        } catch (SAXParseException e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.LEVEL_ERROR, TAG, "The Schedule has been downloaded, but it is invalid. E = " + e.getMessage()));
            throw new InvalidScheduleException();
        } catch(Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), TAG, e.getMessage()));
        }
    }

    /**
     * Builds one ScheduleItem from a layout, default or overlays element. The file attribute must
     * be an integer, because it becomes the layout id and the file name, so file="12" gives
     * 12.xlf. Dependent file ids come from both the comma-separated dependents attribute and the
     * child dependents element, and both sets are appended to the same list.
     */
    private ScheduleItem parseItem(Element el, String itemType) {

        ScheduleItem item = new ScheduleItem();
        item.type = itemType;
        item.layoutId = Integer.parseInt(el.getAttribute("file"));
        item.fileName = item.layoutId + ".xlf";
        item.exclusive = false;

        String dependents = el.getAttribute("dependents");

        // For example, dependents="a,b" gives [a, b]. An empty or absent attribute starts an empty
        // list, which the child elements may still fill.
        if(!Strings.isNullOrEmpty(dependents)){
            item.fileIds = new ArrayList<>(Arrays.asList(dependents.split(",")));
        }else{
            item.fileIds = new ArrayList<>();
        }

        // Layouts and overlays carry their own window, priority, schedule id and sync tag. A
        // missing numeric attribute fails parseInt, and the exception ends the whole file parse.
        if (itemType.equals("layout") || itemType.equals("overlays")) {
            // The item has proper scheduling
            item.fromDate = dateFormat.parseLocalDateTime(el.getAttribute("fromdt"));
            item.toDate = dateFormat.parseLocalDateTime(el.getAttribute("todt"));
            item.priority = Integer.parseInt(el.getAttribute("priority"));
            item.scheduleId = Integer.parseInt(el.getAttribute("scheduleid"));
            item.isOverlay = itemType.equals("overlays");
            item.tag = el.getAttribute("syncEvent");
            // A sync tag of "0" is stored as an empty tag.
            if(item.tag.equals("0"))
                item.tag = "";

            if (el.hasAttribute("shareOfVoice")) {
                item.playLimit = Integer.parseInt(el.getAttribute("shareOfVoice"));
            }
            // Geofencing is read only when both attributes are present. isGeoAware must be an
            // integer, and only 1 turns it on.
            if (el.hasAttribute("isGeoAware") && el.hasAttribute("geoLocation")) {
                item.geoFenced = Integer.parseInt(el.getAttribute("isGeoAware")) == 1;
                item.geoJson = el.getAttribute("geoLocation");
            }

        } else {
            // The item has always on schedule
            item.fromDate = dateFormat.parseLocalDateTime("2000-01-01 00:00:00");
            item.toDate = dateFormat.parseLocalDateTime("2020-01-01 00:00:00");
            item.priority = 0;
            item.scheduleId = -1;
            item.isOverlay = false;
        }

        NodeList params = el.getChildNodes();

        for (int i = 0; i < params.getLength(); i++) {

            Node child = params.item(i);

            if(!(child instanceof Element))
                continue;

            if(child.getNodeName().equals("dependents")) {
                NodeList dps = child.getChildNodes();
                for (int k = 0; k < dps.getLength(); k++) {
                    Node dependent = dps.item(k);
                    if(!(dependent instanceof Element))
                        continue;
                    item.fileIds.add(dependent.getTextContent());
                }
            }
        }

        return item;

    }

    /**
     * Removes, in place, every download whose isReady returns true, so the caller's list is
     * changed too.
     */
    private void removeInvalidLayouts(ArrayList<QueuedDownload> downloads) {

        Iterator<QueuedDownload> iterator = downloads.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isReady())
                iterator.remove();
        }

    }

    /**
     * Each item is exclusive, so in getScheduleItems it takes precedence over every priority and
     * random item. Its window comes from download.lock and its uuid is the download uuid.
     */
    private void addLayoutItems(ArrayList<QueuedDownload> downloads) {
        for (QueuedDownload download : downloads) {
            if (download.downloadRequired)
                continue;

            ScheduleItem item = new ScheduleItem();
            item.type = "layout";
            item.layoutId = download.layoutId;
            item.fileName = item.layoutId + ".xlf";

            // Schedule boundaries around the download lock
            item.fromDate = download.lock.minusSeconds(1);
            item.toDate = download.lock.plusYears(1);

            item.priority = 0;
            item.exclusive = true;
            item.scheduleId = -1;
            item.uuid = download.uuid;

            items.add(item);
        }
    }

    // Returns the playable items from the schedule for the requested kind,
    // falling back to the default layout when no layouts are found
    private ArrayList<ScheduleItem> getScheduleItems(boolean overlays, boolean interrupts) {

        LocalDateTime now = LocalDateTime.now();

        ArrayList<ScheduleItem> randomList = new ArrayList<>();
        ArrayList<ScheduleItem> priorityList = new ArrayList<>();
        ArrayList<ScheduleItem> interruptList = new ArrayList<>();
        ArrayList<ScheduleItem> exclusiveList = new ArrayList<>();
        ScheduleItem defaultLayout = new ScheduleItem();
        // Priority sets start at 1, so priority 1 items fill priorityList from the start, and
        // priority 0 items go to randomList. Interrupts start at 0, so a priority 0 interrupt is
        // kept.
        int currentPriority = 1;
        int currentInterruptPriority = 0;

        // Enumerate through the items
        for (ScheduleItem item : items) {

            // Selects the kind of item: defaults (false, false), overlays (true, false),
            // interrupts (false, true). An item that is an overlay and also has a play limit
            // matches none of these calls.
            if (overlays != item.isOverlay || interrupts != item.hasPlayLimit())
                continue;

            item.setReady(false); // Assume not ready

            // Check whether we meet our geofence
            try {
                if(!item.checkGeofence())
                    continue;
            }catch(JSONException jsonException) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, TAG, "parseSchedule: Invalid GeoJSON. e = " + jsonException.getMessage()));
                continue;
            }

            if (item.type.equals("default")) {
                item.showAlways = true;
            } else if (item.exclusive) {
                // Assume exclusive (downloaded but not yet scheduled)
                item.showAlways = false;
                // An exclusive item keeps assessments 10 seconds apart for as long as it is
                // present.
                nextUpdate = LocalDateTime.now().plusSeconds(10);
            } else {
                // Item has scheduling...check it
                item.showAlways = false;
                // Both window edges are exclusive: an item whose fromDate equals now is not yet
                // enabled.
                if (!(now.isAfter(item.fromDate) && now.isBefore(item.toDate))) {
                    item.isEnabled = false;

                    // check for earliest from date
                    if (now.isBefore(item.fromDate)) {
                        // A window that has not opened yet can bring the next assessment forward
                        // to its start. An open window does the same with its end.
                        if (nextUpdate == null || nextUpdate.isAfter(item.fromDate))
                            nextUpdate = item.fromDate;
                    }
                    continue;
                }

                item.isEnabled = true;

                if (nextUpdate == null || nextUpdate.isAfter(item.toDate))
                    nextUpdate = item.toDate;
            }

            // Check whether it is ready to be scheduled
            if(AppSettings.isExpireModifiedLayouts() || item.layoutId != currentLayoutId) {

                if (!FileManager.getInstance(getContext()).isFileAvailable(getContext(), item.fileName)) {
                    continue;
                }
                boolean fileReady = true;

                if (item.fileIds != null) {
                    for (String dependant : item.fileIds) {
                        // Regular file downloads
                        if (!FileManager.getInstance(getContext()).isFileAvailable(getContext(), dependant)) {
                            fileReady = false;

                            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.LEVEL_WARNING, TAG, "Invalid Dependent for " + item.type + "-" + item.getKey() + ". Dependent = " + dependant));
                            break;
                        }
                    }
                }

                if (!fileReady)
                    continue;

            }else{
                XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.LEVEL_WARNING, TAG, "Skipping validity check on current layout: " + currentLayoutId));
            }

            // We have passed all tests and can be scheduled
            if (item.showAlways) {
                // always show and ignore all other criteria
                defaultLayout = item;

            } else if (item.exclusive) {
                // if it's an exclusive layout, don't play anything with priority
                item.sortOrder = exclusiveList.size() + 1;
                exclusiveList.add(item);

            } else if (item.hasPlayLimit() && item.priority > currentInterruptPriority) {
                // A higher interrupt priority discards the lower interrupts collected so far. For
                // example, interrupt priorities 2, 5, 5 end as [5, 5] with sortOrder 1 and 2.
                currentInterruptPriority = item.priority;
                // empty the priority list
                interruptList.clear();
                item.sortOrder = interruptList.size() + 1;
                interruptList.add(item);

            } else if (item.hasPlayLimit() && item.priority == currentInterruptPriority) {
                item.sortOrder = interruptList.size() + 1;
                interruptList.add(item);

            } else if (item.priority > currentPriority) {
                // A higher priority discards the lower set. For example, priorities 1, 3, 2, 3 in
                // that order end as [3, 3]: the 2 arrives after the 3 and falls to the final
                // continue.
                currentPriority = item.priority;
                // empty the priority list
                priorityList.clear();
                item.sortOrder = priorityList.size() + 1;
                priorityList.add(item);

            } else if (item.priority == currentPriority) {
                item.sortOrder = priorityList.size() + 1;
                priorityList.add(item);

            } else if (item.priority == 0) {
                item.sortOrder = randomList.size() + 1;
                randomList.add(item);

            } else {
                // A priority below the current one that is not 0 never joins any list.
                continue;
            }

            item.setReady(true); // Item ready
        }

        // A null type means no always-show item passed the checks.
        if(!overlays && defaultLayout.type == null)
            defaultLayout = ScheduleItem.createSplash();

        // notify activity for update, if only updates are done for layouts (the interrupts pass
        // has no default of its own)
        if(!overlays && !interrupts && (currentItem == null || !currentItem.equals(defaultLayout))) {
            currentItem = defaultLayout;
            EventBus.getDefault().post(new DefaultLayoutEvent(currentItem));
        }

        // Precedence: exclusive, then for interrupts interruptList (returned even when empty),
        // then priorityList, then randomList.
        if (exclusiveList.size() > 0) {
            // if we have an exclusive layout get it

            return exclusiveList;
        }

        if (interrupts) {
            return interruptList;
        }

        if (priorityList.size() > 0) {
            // if we have a priority layout get it

            return priorityList;
        }

        // An empty defaults result falls back to the always-shown layout or to the splash item, so
        // a defaults pass never returns an empty list. An overlays pass can.
        if (!overlays && randomList.size() == 0) {//we dont have a defined default or overlays
            randomList.add(defaultLayout); //the default layout
        }

        return randomList;
    }

    private Context getContext() {
        // The application context is used throughout, so file and log calls never hold the
        // caller's own context.
        return context.getApplicationContext();
    }

    /**
     * True when both lists have the same size and every item of test is found in getLayouts by
     * ScheduleItem equality. Order and how often an item repeats within the same size are not
     * compared.
     */
    private boolean listsMatch(ArrayList<ScheduleItem> getLayouts, ArrayList<ScheduleItem> test) {
        boolean result = getLayouts.size() != test.size();

        for (ScheduleItem item : test)
            result |= !getLayouts.contains(item);

        return !result;
    }
}
