package uk.org.galrivio.media;

import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.NoSuchElementException;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.AppResources;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class ShellCommandMedia extends BaseMedia {
    final public String typeTag = "XFA:ShellCommand";

    // Linux command to execute (optional), otherwise the command is used
    private String linuxCommand = "";
    private Command command = null;

    private boolean runAsSystem = false;

    public ShellCommandMedia(Player player, FrameLayout container) {
        super(player, container);
    }

    @Override
    public void markReady() {
        super.markReady();

        this.setReady(false);

        try {
            // Set Run as User/Root, check required privileges
            this.runAsSystem = this.player.getResources().getBoolean(AppResources.BoolResources.is_system_uid);

            // Make sure we have what we need for this command option
            if ((!this.runAsSystem) && (!eu.chainfire.libsuperuser.Shell.SU.available())){
                throw new RuntimeException("Root is not available");
            }

            String code = this.options.get("commandCode");

            if (!Strings.isNullOrEmpty(code)) {
                this.command = AppSettings.getCommandByCode(code);
            } else {
                this.linuxCommand = URLDecoder.decode(this.options.get("linuxCommand"), "UTF-8");
            }

            this.setReady(true);
        } catch (UnsupportedEncodingException e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, typeTag, "Unable to decode command"));
        } catch (NoSuchElementException noce) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, typeTag, "Command not found with code: " + noce.getMessage()));
        } catch (RuntimeException re) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, typeTag, "Root Access not available for Shell Command"));
        }
    }

    private Runnable shellTask = new Runnable() {
        @Override
        public void run() {
            if (runAsSystem) {
                eu.chainfire.libsuperuser.Shell.SH.run(linuxCommand);
            } else {
                eu.chainfire.libsuperuser.Shell.SU.run(linuxCommand);
            }
        }
    };

    @Override
    public void start(int offset) throws Exception {
        if (this.command != null) {
            XmdsTaskManager.submitCommand(new RunnableCommand(this.player.getApplicationContext(), command));
        } else {
            (new Thread(shellTask, "executeCommand_" + this.fileId)).start();
        }

        super.start(offset);
    }

    @Override
    public boolean isAvailable() {
        return this.isReady();
    }

    @Override
    public boolean hasView() {
        return false;
    }

    @Override
    public View getView() {
        return null;
    }
}
