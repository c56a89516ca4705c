/*
 * xiboRender: lays out the text and ticker content the player puts in an HTML page.
 * The player calls it from init() as $('#innerContent').xiboRender({...}) with:
 *   type              'text' or 'ticker'
 *   direction         'none'; 'left', 'right', 'up' or 'down' to scroll with jQuery.Marquee;
 *                     'single' to show one item at a time, or a jQuery Cycle effect name such as 'fade'
 *   duration          seconds the whole widget is shown (already multiplied by the item count
 *                     by the player when the duration is per item)
 *   durationIsPerItem passed along; the time per item is always duration / number of items
 *   numItems          0 for all items, otherwise the number of items to keep
 *   width, height     the region size in pixels
 *   originalWidth, originalHeight   the size the content was designed for
 *   scrollSpeed       scroll speed: 50 pixels a second (at the design size) for each step, 1 being the slowest
 *   fitText           size the font to the region (jQuery FitText) instead of scaling
 *   scaleText         scale the content by scaleFactor from its design size to the region
 *   scaleFactor       the region size divided by the design size
 * Ticker items are <span class="article"> (left/right) or <div class="XiboRssItem">; for text,
 * the items are the top-level elements of the text.
 * Needs jQuery, jQuery Cycle, jQuery.Marquee and jQuery FitText.
 */
(function ($) {
    $.fn.xiboRender = function (options) {
        options = $.extend({
            type: 'text',
            direction: 'none',
            duration: 30,
            durationIsPerItem: false,
            numItems: 0,
            width: 0,
            height: 0,
            originalWidth: 0,
            originalHeight: 0,
            scrollSpeed: 1,
            fitText: false,
            scaleText: true,
            scaleFactor: 1
        }, options);

        return this.each(function () {
            var $content = $(this);
            var direction = options.direction;
            var horizontal = (direction === 'left' || direction === 'right');
            var vertical = (direction === 'up' || direction === 'down');

            // Lay the content out at its design size and scale it to the region, or at the
            // region size when the font is fitted instead.
            var width = options.width;
            var height = options.height;
            if (options.scaleText && options.originalWidth > 0 && options.originalHeight > 0) {
                width = options.originalWidth;
                height = options.originalHeight;
                $content.css({
                    'transform': 'scale(' + options.scaleFactor + ')',
                    'transform-origin': '0 0'
                });
            }
            $content.css({
                'position': 'relative',
                'overflow': 'hidden',
                'width': width + 'px',
                'height': height + 'px'
            });

            // The items to scroll or cycle
            var $items = $content.children('.article, .XiboRssItem');
            if ($items.length === 0) {
                $items = $content.children();
            }
            if (options.numItems > 0 && $items.length > options.numItems) {
                $items.slice(options.numItems).remove();
                $items = $items.slice(0, options.numItems);
            }

            // A horizontal ticker runs on one line
            if (horizontal) {
                $content.css('white-space', 'nowrap');
                $items.css({ 'display': 'inline', 'padding-right': '2em' });
            }

            // Fit the font to the width, at most 80% of the height: the whole line when it
            // scrolls sideways, otherwise each item.
            if (options.fitText) {
                var $fit = (horizontal || $items.length === 0) ? $content : $items;
                $fit.fitText(1, { maxFontSize: Math.floor(height * 0.8) });
            }

            if (horizontal || vertical) {
                $content.marquee({
                    direction: direction,
                    speed: 50 * Math.max(1, options.scrollSpeed),
                    duplicated: true,
                    gap: 50,
                    delayBeforeStart: 0,
                    pauseOnHover: false
                });
            } else if (direction !== 'none' && $items.length > 1) {
                var fx = (direction === 'single') ? 'none' : ($.fn.cycle.transitions[direction] ? direction : 'fade');
                $items.css('width', width + 'px');
                $content.cycle({
                    fx: fx,
                    timeout: Math.max(1000, Math.floor(options.duration * 1000 / $items.length)),
                    speed: (fx === 'none') ? 1 : 500,
                    containerResize: 0,
                    cleartype: false
                });
            }
        });
    };
})(jQuery);
