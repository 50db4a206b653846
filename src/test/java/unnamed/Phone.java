package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** The MIDlet started by MicroEmulator's headless host as the README starts it, with the shipped JAD's Server-URL replaced. */
class Phone {
  final MIDlet midlet;

  Phone(String serverUrl) throws Exception {
    File jad = File.createTempFile("phone", ".jad");
    Files.writeString(jad.toPath(), Files.readString(Path.of("src/main/resources/Main.jad"))
        .replaceAll("Server-URL: .*", "Server-URL: " + serverUrl));
    Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "main.Main"});
    ConnectionThread.resetInstance();
    midlet = MIDletBridge.getCurrentMIDlet();
    waitFor("Version");
  }

  DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Presses the current screen's command of that label. */
  void press(String label) {
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
        display().commandAction(((CommandUI) ui).getCommand(), display().getCurrent());
        return;
      }
    }
    Assert.fail("no command " + label + " on " + text());
  }

  /** The current screen as text: an Alert's title and text, a Form's items (an image as [image]). */
  String text() {
    Displayable current = display().getCurrent();
    if (current instanceof Alert) {
      return current.getTitle() + ": " + ((Alert) current).getString();
    }
    StringBuilder text = new StringBuilder();
    for (int i = 0; current instanceof Form && i < ((Form) current).size(); i++) {
      Item item = ((Form) current).get(i);
      text.append(Objects.toString(item.getLabel(), "")).append(item instanceof ImageItem ? "[image]" : ((StringItem) item).getText());
    }
    return text.toString();
  }

  /** The current screen's text once it holds part; fails after 15 s. */
  String waitFor(String part) throws InterruptedException {
    for (int i = 0; i < 150 && !String.valueOf(text()).contains(part); i++) {
      Thread.sleep(100);
    }
    Assert.assertTrue(part + " not in: " + text(), text().contains(part));
    return text();
  }
}
