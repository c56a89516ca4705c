package uk.org.galrivio.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.Player;

/**
 * Parses an item in the siblings of the media objects IN A REGION
 * <p>
 * Contains a set of MediaOptions, which are key/value pairs.
 */
public class MediaOption {
    private final String typeTag = "XFA:MediaOption";

    private Hashtable<String, String> options;

    /**
     * Constructs an empty Media Option object
     */
    public MediaOption() {
        options = new Hashtable<>();
    }

    /**
     * Constructs a media option object from the XML node list
     *
     * @param optionNodeList
     * @param rawNodeList
     * @return
     */
    public static MediaOption fromNodeLists(NodeList optionNodeList, NodeList rawNodeList) {
        MediaOption mediaOption = new MediaOption();

        for (int i = 0; i < optionNodeList.getLength(); i++) {
            Node node = optionNodeList.item(i);

            if (node instanceof Element) {
                Element element = (Element) node;
                mediaOption.put(element.getTagName(), element.getTextContent());
            }
        }

        // Add raw node list elements to the option list
        for (int i = 0; i < rawNodeList.getLength(); i++) {
            Node node = rawNodeList.item(i);

            if (node instanceof Element) {
                Element element = (Element) node;
                mediaOption.put(element.getTagName(), element.getTextContent());
            }
        }

        return mediaOption;
    }

    /**
     * Constructs a MediaOption object from region nodes.
     *
     * @param siblings
     * @return
     */
    public static MediaOption fromRegionNodes(NodeList siblings) {
        MediaOption mediaOption = new MediaOption();

        for (int i = 0; i < siblings.getLength(); i++) {
            NodeList mediaNodes = siblings.item(i).getChildNodes();

            for (int mediaOptionIndex = 0; mediaOptionIndex < mediaNodes.getLength(); mediaOptionIndex++) {
                Node node = mediaNodes.item(mediaOptionIndex);

                if (node instanceof Element) {
                    Element element = (Element) node;

                    if (element.getParentNode().getParentNode().getNodeName()
                            .equals("region")) {
                        mediaOption.put(element.getTagName(),
                                element.getTextContent());
                    }
                }
            }
        }

        return mediaOption;
    }

    /**
     * Parses a media list into media options
     *
     * @param mediaList
     * @return
     */
    public static ArrayList<MediaOption> parseMediaList(NodeList mediaList) {
        ArrayList<MediaOption> audionodes = new ArrayList<>();

        if (mediaList.getLength() > 0) {
            NodeList outerUriNodes = mediaList.item(0).getChildNodes();

            for (int i = 0; i < outerUriNodes.getLength(); i++) {
                Node node = outerUriNodes.item(i);

                if (node instanceof Element) {
                    Element element = (Element) node;

                    MediaOption audioNode = new MediaOption();
                    audioNode.put("duration", "0");
                    audioNode.put("loop", element.getAttribute("loop"));
                    audioNode.put("volume", element.getAttribute("volume"));
                    audioNode.put("uri", element.getTextContent());

                    audionodes.add(audioNode);
                }
            }

        }

        return audionodes;
    }

    /**
     * Puts a new option into the options array
     *
     * @param key
     * @param value
     */
    public void put(String key, String value) {
        if (this.options.get(key) != null)
            this.options.remove(key);

        this.options.put(key, value);
    }

    /**
     * Gets the requested option
     *
     * @param option
     * @return
     */
    public String get(String option) {
        return this.options.get(option);
    }

    /**
     * Gets either the requested option or returns the default one supplied
     *
     * @param option
     * @param defaultValue
     * @return
     */
    public String getOr(String option, String defaultValue) {
        String value = this.options.get(option);
        if (!Strings.isNullOrEmpty(value))
            return value;

        return defaultValue;
    }

    /**
     * Gets an option as an int
     *
     * @param option
     * @param defaultValue
     * @return
     */
    public int getInt(String option, int defaultValue) {
        String value = this.options.get(option);
        if (Strings.isNullOrEmpty(value))
            return defaultValue;

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Gets an option as a float
     *
     * @param option
     * @param defaultValue
     * @return
     */
    public float getFloat(String option, float defaultValue) {
        String value = this.options.get(option);
        if (Strings.isNullOrEmpty(value))
            return defaultValue;

        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Clears out the options HashTable for GC
     */
    public void release() {
        this.options.clear();
        this.options = null;
    }

    public boolean isAnimated(String typeAttribute) {
        String type = getOr(typeAttribute, "");

        return (type.equalsIgnoreCase("fadeout") || type.equalsIgnoreCase("fadein") || type.equalsIgnoreCase("fly"));
    }

    public AnimatorSet buildAnimation(Player player, Bounds playerBounds, View view, Bounds bounds, String typeAttribute, String durationAttribute, String directionAttribute) {
        String type = null;

        try {
            type = getOr(typeAttribute, null);

            int width = 0;
            int height = 0;
            int top = 0;
            int left = 0;

            if (bounds == null) {
                width = view.getWidth();
                height = view.getHeight();
                top = (int) view.getY();
                left = (int) view.getX();
            } else {
                width = bounds.getWidth();
                height = bounds.getHeight();
                top = bounds.top;
                left = bounds.left;
            }

            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
            p.leftMargin = left;
            p.topMargin = top;

            AnimatorSet set = new AnimatorSet();
            set.setDuration(getInt(durationAttribute, 2000));

            ObjectAnimator animator = null;

            if (type.equalsIgnoreCase("fadeout")) {
                // An opacity animation
                animator = ObjectAnimator.ofFloat(view, "alpha", 0f);
            } else if (type.equalsIgnoreCase("fadein")) {
                animator = ObjectAnimator.ofFloat(view, "alpha", 1f);

                if (typeAttribute.equals("transIn"))
                    view.setAlpha(0);
            } else if (type.equalsIgnoreCase("fly")) {
                String direction = getOr(directionAttribute, "E");

                ObjectAnimator flyAnimator = null;

                if (typeAttribute.equals("transIn")) {
                    if (direction.equalsIgnoreCase("N"))
                        flyAnimator = ObjectAnimator.ofFloat(view, "y", playerBounds.getHeight() + 10, top);
                    else if (direction.equalsIgnoreCase("S"))
                        flyAnimator = ObjectAnimator.ofFloat(view, "y", -10 - playerBounds.getHeight(), top);
                    else if (direction.equalsIgnoreCase("W"))
                        flyAnimator = ObjectAnimator.ofFloat(view, "x", playerBounds.getWidth() + 10, left);
                    else
                        flyAnimator = ObjectAnimator.ofFloat(view, "x", -10 - playerBounds.getWidth(), left);
                } else {
                    if (direction.equalsIgnoreCase("N"))
                        flyAnimator = ObjectAnimator.ofFloat(view, "y", -10 - playerBounds.getHeight());
                    else if (direction.equalsIgnoreCase("S"))
                        flyAnimator = ObjectAnimator.ofFloat(view, "y", playerBounds.getHeight() + 10);
                    else if (direction.equalsIgnoreCase("W"))
                        flyAnimator = ObjectAnimator.ofFloat(view, "x", -10 - playerBounds.getWidth());
                    else
                        flyAnimator = ObjectAnimator.ofFloat(view, "x", playerBounds.getWidth() + 10);

                }

                // A position animation
                animator = flyAnimator;
            } else {
                throw new Exception("Unable to construct known Animation.");
            }

            set.playTogether(animator);

            view.setLayoutParams(p);

            return set;
        } catch (Exception e) {
            throw MediaOption.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
