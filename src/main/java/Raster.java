/*
 * Keeps an off-screen RGB framebuffer with a clip rectangle and a current color, and draws into it
 * in software: rectangles, lines, ellipses, arcs and copies from other Raster instances. The
 * rectangle, ellipse and drawArc shapes are built on fillRect or drawLine, which do the per-pixel
 * clip tests; fillArc, blitRegion and rotate write the arrays directly. Only fillRect honours
 * ProgressBar.alphaBlend. render hands the buffer to an LCDUI Graphics through drawRGB, and when
 * Screen.rotated is set it first calls rotate to build a 90-degree turned copy in flipBuffer,
 * swapping axes for the draw. Drawing before setColor or setRgb uses color 0.
 */
import javax.microedition.lcdui.Graphics;

public class Raster
{

    /**
     * The clip starts as the whole raster: clipLeft and clipTop keep their default 0, and
     * clipRight and clipBottom are set to the size. flipBuffer is not allocated here but on the
     * first rotate.
     */
    public Raster(int width, int height)
    {
        // Sine in 16.16 fixed point, indexed in half-degree steps (720 entries per turn)
        sinTable = new int[] {0, 573, 1146, 1720, 2293, 2866, 3439, 4011, 4583, 5155, 5727, 6298, 6868, 7438, 8008, 8576,
            9145, 9712, 10279, 10845, 11410, 11974, 12537, 13100, 13661, 14221, 14781, 15339, 15896, 16451, 17006,
            17559, 18111, 18661, 19210, 19758, 20304, 20848, 21391, 21932, 22472, 23009, 23546, 24080, 24612, 25143,
            25671, 26198, 26722, 27245, 27766, 28284, 28800, 29314, 29826, 30335, 30842, 31347, 31850, 32350, 32847,
            33342, 33834, 34324, 34811, 35296, 35778, 36257, 36733, 37206, 37677, 38145, 38610, 39072, 39530, 39986,
            40439, 40889, 41335, 41779, 42219, 42656, 43090, 43520, 43947, 44371, 44791, 45208, 45621, 46031, 46438,
            46841, 47240, 47636, 48028, 48416, 48800, 49181, 49558, 49932, 50301, 50667, 51029, 51387, 51740, 52090,
            52436, 52778, 53116, 53450, 53780, 54106, 54427, 54744, 55057, 55366, 55671, 55972, 56268, 56559, 56847,
            57130, 57409, 57683, 57953, 58219, 58480, 58736, 58989, 59236, 59479, 59718, 59952, 60181, 60406, 60626,
            60841, 61052, 61258, 61459, 61656, 61848, 62035, 62218, 62396, 62569, 62737, 62900, 63059, 63213, 63361,
            63505, 63645, 63779, 63908, 64033, 64153, 64267, 64377, 64482, 64582, 64677, 64767, 64852, 64932, 65007,
            65077, 65143, 65203, 65258, 65308, 65353, 65394, 65429, 65459, 65484, 65504, 65520, 65530, 65535, 65535,
            65530, 65520, 65505, 65485, 65460, 65430, 65395, 65355, 65310, 65260, 65205, 65145, 65080, 65010, 64935,
            64855, 64770, 64681, 64586, 64486, 64381, 64272, 64157, 64038, 63913, 63784, 63650, 63511, 63367, 63219,
            63065, 62907, 62743, 62575, 62403, 62225, 62043, 61856, 61664, 61467, 61266, 61060, 60850, 60634, 60414,
            60190, 59961, 59727, 59489, 59246, 58998, 58746, 58490, 58229, 57964, 57694, 57420, 57141, 56858, 56571,
            56279, 55983, 55683, 55379, 55070, 54757, 54440, 54118, 53793, 53463, 53130, 52792, 52450, 52104, 51754,
            51401, 51043, 50681, 50316, 49946, 49573, 49196, 48816, 48431, 48043, 47651, 47256, 46857, 46454, 46048,
            45638, 45224, 44808, 44388, 43964, 43537, 43107, 42673, 42236, 41796, 41353, 40907, 40457, 40004, 39549,
            39090, 38628, 38163, 37696, 37225, 36752, 36276, 35797, 35315, 34831, 34344, 33854, 33362, 32867, 32369,
            31870, 31367, 30863, 30356, 29846, 29335, 28821, 28305, 27786, 27266, 26743, 26219, 25692, 25164, 24633,
            24101, 23567, 23031, 22493, 21954, 21413, 20870, 20325, 19779, 19232, 18683, 18133, 17581, 17028, 16474,
            15918, 15361, 14803, 14244, 13684, 13122, 12560, 11997, 11432, 10867, 10301, 9735, 9167, 8599, 8030, 7461,
            6891, 6320, 5749, 5178, 4606, 4034, 3462, 2889, 2316, 1743, 1169, 596, 22, -550, -1123, -1697, -2270, -2843,
            -3416, -3988, -4560, -5132, -5704, -6275, -6845, -7415, -7985, -8554, -9122, -9689, -10256, -10822, -11387,
            -11951, -12515, -13077, -13639, -14199, -14758, -15316, -15873, -16429, -16984, -17537, -18089, -18639,
            -19188, -19736, -20282, -20826, -21369, -21910, -22450, -22988, -23524, -24058, -24591, -25121, -25650,
            -26177, -26701, -27224, -27745, -28263, -28779, -29293, -29805, -30315, -30822, -31327, -31829, -32329,
            -32827, -33322, -33815, -34304, -34792, -35276, -35758, -36237, -36714, -37187, -37658, -38126, -38591,
            -39053, -39512, -39968, -40421, -40871, -41317, -41761, -42201, -42638, -43072, -43503, -43930, -44354,
            -44774, -45191, -45605, -46015, -46421, -46824, -47224, -47620, -48012, -48400, -48785, -49166, -49543,
            -49917, -50286, -50652, -51014, -51372, -51726, -52076, -52422, -52765, -53103, -53437, -53767, -54092,
            -54414, -54732, -55045, -55354, -55659, -55959, -56256, -56548, -56835, -57119, -57398, -57672, -57942,
            -58208, -58469, -58726, -58978, -59226, -59469, -59708, -59942, -60172, -60397, -60617, -60832, -61043,
            -61250, -61451, -61648, -61840, -62028, -62211, -62389, -62562, -62730, -62894, -63052, -63206, -63355,
            -63500, -63639, -63774, -63903, -64028, -64148, -64263, -64373, -64478, -64578, -64673, -64763, -64849,
            -64929, -65004, -65075, -65140, -65201, -65256, -65306, -65352, -65392, -65428, -65458, -65483, -65504,
            -65519, -65529, -65535, -65535, -65530, -65521, -65506, -65486, -65461, -65431, -65397, -65357, -65312,
            -65262, -65207, -65148, -65083, -65013, -64938, -64859, -64774, -64684, -64590, -64490, -64386, -64276,
            -64162, -64043, -63919, -63790, -63656, -63517, -63373, -63225, -63071, -62913, -62750, -62582, -62410,
            -62232, -62050, -61863, -61672, -61475, -61274, -61069, -60858, -60643, -60423, -60199, -59970, -59737,
            -59498, -59256, -59009, -58757, -58501, -58240, -57975, -57705, -57431, -57153, -56870, -56583, -56291,
            -55995, -55695, -55391, -55082, -54770, -54453, -54131, -53806, -53477, -53143, -52806, -52464, -52118,
            -51769, -51415, -51058, -50696, -50331, -49962, -49589, -49212, -48831, -48447, -48059, -47667, -47272,
            -46873, -46470, -46064, -45655, -45241, -44825, -44405, -43981, -43555, -43124, -42691, -42254, -41814,
            -41371, -40925, -40475, -40023, -39567, -39109, -38647, -38182, -37715, -37244, -36771, -36295, -35816,
            -35335, -34850, -34363, -33874, -33382, -32887, -32390, -31890, -31388, -30883, -30376, -29867, -29355,
            -28842, -28326, -27807, -27287, -26765, -26240, -25714, -25185, -24655, -24123, -23589, -23053, -22515,
            -21976, -21435, -20892, -20348, -19802, -19254, -18705, -18155, -17604, -17050, -16496, -15941, -15384,
            -14826, -14267, -13706, -13145, -12583, -12020, -11455, -10890, -10325, -9758, -9190, -8622, -8054, -7484,
            -6914, -6344, -5773, -5201, -4629, -4057, -3485, -2912, -2339, -1766, -1193, -619, -46, 527, 1100, 1673,
            2246, 2819, 3392, 3965, 4537, 5109, 5680, 6251, 6822, 7392, 7962, 8530, 9099, 9666, 10233, 10799, 11364,
            11928, 12492, 13054, 13616, 14176, 14735, 15294, 15851, 16406, 16961, 17514, 18066, 18617, 19166, 19713,
            20259, 20804, 21347, 21888, 22428, 22966, 23502, 24037, 24569, 25100, 25629, 26155, 26680, 27203, 27723,
            28242, 28758, 29273, 29784, 30294, 30801, 31306, 31809, 32309, 32807, 33302, 33795, 34285, 34772, 35257,
            35739, 36218, 36694, 37168, 37639, 38107, 38572, 39034, 39493, 39949, 40402, 40852, 41299, 41743, 42183,
            42621, 43055, 43485, 43913, 44337, 44757, 45174, 45588, 45998, 46405, 46808, 47208, 47604, 47996, 48384,
            48769, 49151, 49528, 49902, 50271, 50637, 50999, 51358, 51712, 52062, 52408, 52751, 53089, 53423, 53753,
            54079, 54401, 54719, 55032, 55341, 55646, 55947, 56244, 56536, 56824, 57107, 57386, 57661, 57931, 58197,
            58459, 58716, 58968, 59216, 59459, 59698, 59933, 60162, 60387, 60608, 60824, 61035, 61241, 61443, 61640,
            61833, 62020, 62203, 62381, 62555, 62723, 62887, 63046, 63200, 63350, 63494, 63634, 63768, 63898, 64023,
            64143, 64258, 64368, 64474, 64574, 64669, 64760, 64845, 64926, 65001, 65072, 65138, 65198, 65254, 65304,
            65350, 65391, 65426, 65457, 65482, 65503, 65519, 65529, 65535, 65535, 65531};
        tanTable = new int[] {0, 182, 364, 546, 728, 910, 1092, 1274, 1456, 1638, 1820, 2002, 2184, 2367, 2549, 2731, 2913,
            3095, 3278, 3460, 3642, 3825, 4007, 4189, 4372, 4554, 4737, 4919, 5102, 5285, 5467, 5650, 5833, 6015, 6198,
            6381, 6564, 6747, 6930, 7113, 7296, 7480, 7663, 7846, 8030, 8213, 8397, 8580, 8764, 8947, 9131, 9315, 9499,
            9683, 9867, 10051, 10236, 10420, 10604, 10789, 10973, 11158, 11343, 11528, 11713, 11898, 12083, 12268,
            12453, 12639, 12824, 13010, 13196, 13382, 13568, 13754, 13940, 14126, 14312, 14499, 14686, 14872, 15059,
            15246, 15434, 15621, 15808, 15996, 16183, 16371, 16559, 16747, 16935, 17124, 17312, 17501, 17690, 17879,
            18068, 18257, 18447, 18636, 18826, 19016, 19206, 19396, 19587, 19777, 19968, 20159, 20350, 20541, 20733,
            20924, 21116, 21308, 21500, 21693, 21885, 22078, 22271, 22464, 22658, 22851, 23045, 23239, 23433, 23628,
            23822, 24017, 24212, 24408, 24603, 24799, 24995, 25191, 25388, 25585, 25782, 25979, 26176, 26374, 26572,
            26770, 26969, 27167, 27367, 27566, 27765, 27965, 28165, 28366, 28566, 28767, 28969, 29170, 29372, 29574,
            29777, 29979, 30182, 30386, 30589, 30794, 30998, 31203, 31407, 31613, 31818, 32024, 32231, 32438, 32645,
            32852, 33060, 33268, 33476, 33685, 33895, 34104, 34314, 34525, 34735, 34947, 35158, 35370, 35583, 35795,
            36009, 36222, 36436, 36651, 36866, 37081, 37297, 37514, 37730, 37948, 38165, 38384, 38602, 38821, 39041,
            39261, 39482, 39703, 39925, 40147, 40370, 40593, 40817, 41041, 41266, 41492, 41718, 41945, 42172, 42400,
            42628, 42857, 43087, 43317, 43548, 43780, 44012, 44245, 44478, 44713, 44948, 45183, 45419, 45656, 45894,
            46133, 46372, 46612, 46852, 47094, 47336, 47579, 47823, 48068, 48313, 48559, 48806, 49055, 49303, 49553,
            49804, 50055, 50308, 50561, 50816, 51071, 51328, 51585, 51843, 52103, 52363, 52625, 52888, 53151, 53416,
            53682, 53949, 54218, 54487, 54758, 55030, 55303, 55578, 55854, 56131, 56410, 56690, 56971, 57254, 57538,
            57824, 58111, 58400, 58690, 58982, 59276, 59572, 59869, 60167, 60468, 60771, 61075, 61381, 61689, 62000,
            62312, 62626, 62943, 63262, 63582, 63906, 64231, 64560, 64890, 65223, 65559, 65898, 66239, 66583, 66930,
            67280, 67633, 67990, 68349, 68713, 69079, 69450, 69824, 70202, 70584, 70970, 71360, 71755, 72155, 72560,
            72969, 73384, 73805, 74231, 74663, 75102, 75547, 75998, 76458, 76925, 77399, 77883, 78375, 78877, 79390,
            79913, 80448, 80995, 81556, 82131, 82722, 83330, 83958, 84606, 85277, 85974, 86700, 87459, 88257, 89100,
            89997, 90960, 92007, 93163, 94475, 96030, 98055, 102780};
        this.width = width;
        clipRight = width;
        this.height = height;
        clipBottom = height;
        // pixels is row-major: pixel (x, y) lives at y * width + x, the layout every method below
        // indexes with.
        pixels = new int[this.width * this.height];
    }

    /**
     * Trims the requested rectangle to the raster, then stores it with left and top inclusive and
     * right and bottom exclusive. Example on a 100x100 raster: setClip(-5, 10, 20, 200) gives x 0,
     * width 15, height 90, so the clip is columns 0..14 and rows 10..99.
     */
    public void setClip(int x, int y, int width, int height)
    {
        if(x < 0)
        {
            width += x;
            x = 0;
        }
        if(y < 0)
        {
            height += y;
            y = 0;
        }
        if(x + width > this.width)
            width = this.width - x;
        if(y + height > this.height)
            height = this.height - y;
        // A rectangle lying wholly outside the raster leaves a negative size here; forcing it to 0
        // makes clipRight equal clipLeft, an empty clip that every drawing test rejects.
        if(width < 0 || height < 0)
        {
            height = 0;
            width = 0;
        }
        clipLeft = x;
        clipTop = y;
        clipRight = clipLeft + width;
        clipBottom = clipTop + height;
    }

    /**
     * x, y, w, h give the on-screen area and srcX, srcY the top-left corner inside this raster;
     * nothing is bounds-checked here, so drawRGB throws if the area reaches past the array.
     */
    public void render(Graphics g, int x, int y, int srcX, int srcY, int w, int h)
    {
        // The whole raster is rotated on every call, whatever area is drawn, which costs width *
        // height copies per render.
        if(Screen.rotated)
        {
            // Rotated screen: draw the rotated copy with axes swapped
            rotate(Screen.rotation);
            // flipBuffer holds one row of length height per source column, so the scan length is
            // height, srcX picks the row and srcY the offset in it, and the screen position and
            // size swap x with y and w with h.
            g.drawRGB(flipBuffer, srcX * height + srcY, height, y, x, h, w, false);
        } else
        {
            // processAlpha is false, so the top byte of each pixel is ignored and pixels are drawn
            // opaque.
            g.drawRGB(pixels, srcY * width + srcX, width, x, y, w, h, false);
        }
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setRgb(int r, int g, int b)
    {
        // Packs into 0xRRGGBB with a zero alpha byte; no component is masked, so each must lie in
        // 0..255 or it spills into its neighbour, e.g. g = 256 sets the lowest red bit.
        color = b | g << 8 | r << 16;
    }

    /**
     * Trims the left and top edges first, then the right and bottom, against the clip. Example
     * with clip 0,0 to 100,100: fillRect(-3, 98, 10, 5) becomes x 0, width 7, y 98, height 2. If
     * the left or top trim leaves a negative size, the loops below just run zero times.
     */
    public void fillRect(int x, int y, int width, int height)
    {
        if(x < clipLeft)
        {
            width -= clipLeft - x;
            x = clipLeft;
        }
        if(y < clipTop)
        {
            height -= clipTop - y;
            y = clipTop;
        }
        if(x + width > clipRight)
        {
            width = clipRight - x;
            if(width <= 0)
                return;
        }
        if(y + height > clipBottom)
        {
            height = clipBottom - y;
            if(height <= 0)
                return;
        }
        // Offset of the first pixel; each row then starts this.width further on, because the
        // parameter width is only the span being filled.
        int p0 = y * this.width + x;
        // Only fillRect consults this flag, so shapes built from drawLine overwrite what is there.
        if(ProgressBar.alphaBlend)
        {
            for(int row = 0; row < height; row++)
            {
                int idx = p0 + row * this.width;
                for(int col = 0; col < width; col++)
                    pixels[idx] = ProgressBar.blend(color, pixels[idx++]);

            }

        } else
        {
            for(int row = 0; row < height; row++)
            {
                int idx = p0 + row * this.width;
                for(int col = 0; col < width; col++)
                    pixels[idx++] = color;

            }

        }
    }

    /**
     * The vertical sides are shortened by one pixel at each end. With ProgressBar.alphaBlend set, this stops
     * the corners being blended twice.
     */
    public void drawRect(int x, int y, int width, int height)
    {
        // Heights below 2 give the sides a size of 0 or less, which fillRect draws as nothing,
        // leaving only the top and bottom edges.
        fillRect(x, y + 1, 1, height - 2);
        fillRect(x, y, width, 1);
        fillRect(x + width - 1, y + 1, 1, height - 2);
        fillRect(x, (y + height) - 1, width, 1);
    }

    /**
     * width and height are full diameters, halved to semi-axes a and b. The curve is traced from
     * the two ends of the horizontal axis toward the top and bottom, mirrored into four quadrants,
     * and each point is a drawLine of length one, which sets two side-by-side pixels.
     */
    public void drawEllipse(int centerX, int centerY, int width, int height)
    {
        width /= 2;
        height /= 2;
        if(width < 0)
            width = -width;
        if(height < 0)
            height = -height;
        // Plots the leftmost and rightmost points on the centre row, which the loop never revisits
        // because it steps before plotting.
        drawLine(centerX - width, centerY, (centerX - width) + 1, centerY);
        drawLine(centerX + width, centerY, (centerX + width) + 1, centerY);
        int x1 = centerX - width;
        int y = centerY;
        int x2 = centerX + width;
        int y1 = centerY;
        // q is the decision value, starting at a*b*b; tTwo doubles that, so a*b*b must stay below
        // about 1.07e9 to fit in an int.
        int a2 = width * width;
        int b2 = height * height;
        int rTwo = a2 << 1;
        int sTwo = b2 << 1;
        int q = width * b2;
        int tTwo = q << 1;
        int xiTwo = 0;
        int xi = width;
        // Each pass steps y outward while q is positive and x inward once q is 0 or below,
        // possibly both; the loop ends when x reaches the centre. Example a = 2, b = 1: q = 2, the
        // first pass moves y to ±1 (q = -6) and x to ±1 (q = -4), the second moves x to 0, giving
        // points (±1, ±1) and (0, ±1) around the centre. With b = 0, q stays 0, so only x steps
        // and the outline lies on the centre row.
        while(xi > 0)
        {
            if(q > 0)
            {
                y++;
                y1--;
                xiTwo += rTwo;
                q -= xiTwo;
            }
            if(q <= 0)
            {
                xi--;
                x1++;
                x2--;
                tTwo -= sTwo;
                q += tTwo;
            }
            drawLine(x1, y, x1 + 1, y);
            drawLine(x1, y1, x1 + 1, y1);
            drawLine(x2, y, x2 + 1, y);
            drawLine(x2, y1, x2 + 1, y1);
        }

    }

    /**
     * Uses the same stepping as drawEllipse, but draws a horizontal span from x1 to x2 on the rows
     * above and below the centre, after first filling the whole centre row.
     */
    public void fillEllipse(int centerX, int centerY, int width, int height)
    {
        width /= 2;
        height /= 2;
        if(width < 0)
            width = -width;
        if(height < 0)
            height = -height;
        drawLine(centerX - width, centerY, centerX + width, centerY);
        int x1 = centerX - width;
        int y = centerY;
        int x2 = centerX + width;
        int y1 = centerY;
        int a2 = width * width;
        int b2 = height * height;
        int rTwo = a2 << 1;
        int sTwo = b2 << 1;
        int q = width * b2;
        int tTwo = q << 1;
        int xiTwo = 0;
        int xi = width;
        // yi remembers the last row that got a span; it starts at the centre row, which was filled
        // above.
        int yi = y;
        while(xi > 0)
        {
            if(q > 0)
            {
                y++;
                y1--;
                xiTwo += rTwo;
                q -= xiTwo;
            }
            if(q <= 0)
            {
                xi--;
                x1++;
                x2--;
                tTwo -= sTwo;
                q += tTwo;
            }
            // Each row is filled only once
            if(yi == y)
                continue;
            // On reaching a new row x has stepped inward at most once, so this first span is the
            // widest for that row; later passes on the same row would only narrow it. For a = 2, b
            // = 1 the spans are cx-1..cx+1 on rows cy±1, plus cx-2..cx+2 on the centre row.
            drawLine(x1, y, x2, y);
            drawLine(x1, y1, x2, y1);
            yi = y;
        }

    }

    private int sin(int i)
    {
        // Java's % keeps the sign of the dividend, so negative angles are shifted up: sin(-10)
        // reads entry 710. The result is 16.16, so callers shift right by 16 after multiplying by
        // a radius.
        i %= 720;
        if(i < 0)
            i += 720;
        return sinTable[i];
    }

    // Cosine as the sine of the complementary angle (180 half-degrees = 90 degrees)
    private int cos(int i)
    {
        // Example: cos(0) reads entry 180, and cos(200) gives -20, shifted to 700.
        i = (180 - i) % 720;
        if(i < 0)
            i += 720;
        return sinTable[i];
    }

    /**
     * Angles are in degrees, counter-clockwise from the positive x axis because dy is subtracted
     * from originY. The w x h box is halved to radii around its centre, and the start is
     * normalised to 0..359 then doubled to half-degree table steps; e.g. startAng -90 becomes 270,
     * then 540.
     */
    public void drawArc(int x, int y, int w, int h, int startAng, int sweepAng)
    {
        int width = w / 2;
        int height = h / 2;
        int originX = x + width;
        int originY = y + height;
        startAng %= 360;
        if(startAng < 0)
            startAng += 360;
        startAng <<= 1;
        // Sweep is capped at one full turn; a negative sweep puts endAng below the start, and the
        // do-while then runs its body once.
        if(sweepAng > 360)
            sweepAng = 360;
        int endAng = startAng + (sweepAng << 1);
        // Radius times a 16.16 value, shifted back to pixels; radii above 32768 overflow the int
        // product.
        int dx = width * cos(startAng) >> 16;
        int dy = height * sin(startAng) >> 16;
        // Each half-degree step draws four radial segments, each offset one pixel diagonally, from
        // near the rim point back to near the centre, so the output is a set of radial lines
        // across the sweep rather than only the rim. The test after the step includes endAng, so a
        // 90-degree sweep makes 181 steps.
        do
        {
            // Lines from the arc point towards the centre
            drawLine(originX + dx + 1, (originY - dy) + 1, originX + 1, originY + 1);
            drawLine(originX + dx + 1, (originY - dy) - 1, originX + 1, originY - 1);
            drawLine(originX + dx - 1, (originY - dy) - 1, originX - 1, originY - 1);
            drawLine(originX + dx - 1, (originY - dy) + 1, originX - 1, originY + 1);
            startAng++;
            dx = width * cos(startAng) >> 16;
            dy = height * sin(startAng) >> 16;
        } while(startAng <= endAng);
    }

    /**
     * Plots only single pixels along the rim, one per half-degree step, with the same angle
     * handling as drawArc. x2, y2 are computed one step ahead and copied into x1, y1, so each pass
     * plots the previous angle, and the plotted angles run from the start through endAng
     * inclusive.
     */
    public void fillArc(int x, int y, int w, int h, int startAng, int sweepAng)
    {
        int width = w / 2;
        int height = h / 2;
        int originX = x + width;
        int originY = y + height;
        startAng %= 360;
        if(startAng < 0)
            startAng += 360;
        startAng <<= 1;
        if(sweepAng > 360)
            sweepAng = 360;
        int endAng = startAng + (sweepAng << 1);
        int x2 = width * cos(startAng) >> 16;
        int y2 = height * sin(startAng) >> 16;
        do
        {
            int x1 = x2;
            int y1 = y2;
            startAng++;
            x2 = width * cos(startAng) >> 16;
            y2 = height * sin(startAng) >> 16;
            // Checked against the raster bounds alone: the clip rectangle and
            // ProgressBar.alphaBlend play no part, and color is written directly.
            if(originX + x1 >= 0 && this.width > originX + x1 && originY - y1 >= 0 && this.height > originY - y1)
                pixels[(originY - y1) * this.width + (originX + x1)] = color;
        } while(startAng <= endAng);
    }

    /**
     * Bresenham line from (x1, y1) to (x2, y2) with both ends included, so drawLine(x, y, x + 1,
     * y) sets two pixels and a zero-length line sets one. Each pixel is tested against the raster
     * bounds and the clip before it is written, so the endpoints may lie outside the raster.
     */
    public void drawLine(int x1, int y1, int x2, int y2)
    {
        if((x1 < clipLeft && x2 < clipLeft || y1 < clipTop && y2 < clipTop || x1 >= clipRight && x2 >= clipRight || y1 >= clipBottom && y2 >= clipBottom) && x1 >= clipLeft && x1 <= clipRight && y1 >= clipTop && y1 <= clipBottom)
            return;
        int dy = y2 - y1;
        int rowStep;
        int stepY;
        // rowStep moves ci by a whole row up or down, keeping ci equal to x1 + y1 * width as x1
        // and y1 change.
        if(dy < 0)
        {
            dy = -dy;
            rowStep = -width;
            stepY = -1;
        } else
        {
            rowStep = width;
            stepY = 1;
        }
        int dx = x2 - x1;
        int stepX;
        if(dx < 0)
        {
            dx = -dx;
            stepX = -1;
        } else
        {
            stepX = 1;
        }
        int dy2 = dy << 1;
        int dx2 = dx << 1;
        int ci = x1 + y1 * width;
        if(x1 >= 0 && y1 >= 0 && x1 < width && y1 < height && x1 >= clipLeft && x1 < clipRight && y1 >= clipTop && y1 < clipBottom)
            pixels[ci] = color;
        // The axis with the larger extent advances every step and the other only when acc is
        // non-negative. Example (0,0) to (4,2): dx2 = 8, dy2 = 4, acc starts at 0, and the pixels
        // set are (0,0), (1,1), (2,1), (3,2), (4,2).
        if(dx2 > dy2)
        {
            int acc = dy2 - (dx2 >> 1);
            while(x1 != x2)
            {
                if(acc >= 0)
                {
                    ci += rowStep;
                    y1 += stepY;
                    acc -= dx2;
                }
                ci += stepX;
                x1 += stepX;
                acc += dy2;
                if(x1 >= 0 && y1 >= 0 && x1 < width && y1 < height && x1 >= clipLeft && x1 < clipRight && y1 >= clipTop && y1 < clipBottom)
                    pixels[ci] = color;
            }
        } else
        {
            // Mirror of the branch above with x and y swapped; it also takes equal extents and the
            // single-point case, where the loop does not run.
            int acc = dx2 - (dy2 >> 1);
            while(y1 != y2)
            {
                if(acc >= 0)
                {
                    ci += stepX;
                    x1 += stepX;
                    acc -= dy2;
                }
                ci += rowStep;
                y1 += stepY;
                acc += dx2;
                if(x1 >= 0 && y1 >= 0 && x1 < width && y1 < height && x1 >= clipLeft && x1 < clipRight && y1 >= clipTop && y1 < clipBottom)
                    pixels[ci] = color;
            }
        }
    }

    /**
     * Copies a width x height block from src at (xSrc, ySrc) to (x, y) here, overwriting pixels
     * with no blending. The destination is trimmed to the clip first, moving the source start by
     * the same amount, then the source is trimmed to src's bounds, moving the destination start
     * likewise. Example with clip from 0: x -4, width 10, xSrc 0 becomes x 0, width 6, xSrc 4.
     */
    public void blitRegion(Raster src, int x, int y, int width, int height, int xSrc,
            int ySrc)
    {
        if(x < clipLeft)
        {
            width -= clipLeft - x;
            xSrc += clipLeft - x;
            x = clipLeft;
        }
        if(y < clipTop)
        {
            height -= clipTop - y;
            ySrc += clipTop - y;
            y = clipTop;
        }
        if(x + width > clipRight)
            width = clipRight - x;
        if(y + height > clipBottom)
            height = clipBottom - y;
        if(xSrc < 0)
        {
            width += xSrc;
            x -= xSrc;
            xSrc = 0;
        }
        if(ySrc < 0)
        {
            height += ySrc;
            y -= ySrc;
            ySrc = 0;
        }
        if(xSrc + width > src.width)
            width = src.width - xSrc;
        if(ySrc + height > src.height)
            height = src.height - ySrc;
        // Nothing is copied when trimming leaves no area, as when the source start lies past src
        // or the destination lies past the clip.
        if(width <= 0 || height <= 0)
        {
            return;
        } else
        {
            // Rows are copied one at a time because the two rasters may have different widths, so
            // each keeps its own stride.
            int srcPixels[] = src.pixels;
            int srcJump = src.width;
            int dstJump = this.width;
            int srcIndex = xSrc + ySrc * srcJump;
            int dstDex = x + y * dstJump;
            for(int yi = 0; yi < height; yi++)
            {
                int srcOffset = srcIndex + yi * srcJump;
                int dstOffset = dstDex + yi * dstJump;
                for(int xi = 0; xi < width; xi++)
                    pixels[dstOffset++] = srcPixels[srcOffset++];

            }

            return;
        }
    }

    // Writes a 90-degree rotated copy of the pixels into flipBuffer; direction 1 turns one way, anything else the other
    public void rotate(int direction)
    {
        // Allocated once at width * height and reused on later calls; it is not resized if width
        // or height change.
        if(flipBuffer == null)
            flipBuffer = new int[width * height];
        // Each source row is copied eight pixels per loop pass, then the width % 8 leftovers; e.g.
        // width 20 gives blocks 2 and count 4.
        int blocks = width >> 3;
        int count = width - (blocks << 3);
        // skipLines is the read index into pixels, advancing through every pixel once in row-major
        // order across all rows.
        int skipLines = 0;
        if(direction == 1)
        {
            for(int y = 0; y < height; y++)
            {
                // In this direction source (x, y) lands at x * height + (height - 1 - y): each
                // source column becomes a row of flipBuffer with the source row order reversed.
                // Example width 4, height 3: source (1, 0) goes to index 5.
                int d = height - 1 - y;
                int n = blocks;
                do
                {
                    // The break before the first copy handles blocks == 0; without it the do-while
                    // would copy once and --n would go negative and keep looping.
                    if(n == 0)
                        break;
                    flipBuffer[d] = pixels[skipLines++];
                    d += height;
                    flipBuffer[d] = pixels[skipLines++];
                    d += height;
                    flipBuffer[d] = pixels[skipLines++];
                    d += height;
                    flipBuffer[d] = pixels[skipLines++];
                    d += height;
                    flipBuffer[d] = pixels[skipLines++];
                    d += height;
                    flipBuffer[d] = pixels[skipLines++];
                    d += height;
                    flipBuffer[d] = pixels[skipLines++];
                    d += height;
                    flipBuffer[d] = pixels[skipLines++];
                    d += height;
                } while(--n != 0);
                n = count;
                do
                {
                    if(n == 0)
                        break;
                    flipBuffer[d] = pixels[skipLines++];
                    d += height;
                } while(--n != 0);
            }

        } else
        {
            // In this direction, source (x, y) lands at (width - 1 - x) * height + y.
            int lastColumn = (width - 1) * height;
            for(int y = 0; y < height; y++)
            {
                // Starts in the last row of flipBuffer and steps back one row per source pixel, so
                // source column 0 ends up in the last row.
                int d = y + lastColumn;
                int n = blocks;
                do
                {
                    // Same guard as above: with blocks == 0 the loop exits before copying,
                    // otherwise n counts passes down to 0.
                    if(n == 0)
                        break;
                    flipBuffer[d] = pixels[skipLines++];
                    d -= height;
                    flipBuffer[d] = pixels[skipLines++];
                    d -= height;
                    flipBuffer[d] = pixels[skipLines++];
                    d -= height;
                    flipBuffer[d] = pixels[skipLines++];
                    d -= height;
                    flipBuffer[d] = pixels[skipLines++];
                    d -= height;
                    flipBuffer[d] = pixels[skipLines++];
                    d -= height;
                    flipBuffer[d] = pixels[skipLines++];
                    d -= height;
                    flipBuffer[d] = pixels[skipLines++];
                    d -= height;
                    n--;
                } while(true);
                // The leftover pixels use a counting for loop here, which runs zero times when
                // count is 0.
                for(int i = count; i != 0; i--)
                {
                    flipBuffer[d] = pixels[skipLines++];
                    d -= height;
                }

            }

        }
    }

    /**
     * Copies all of src into this raster at (x, y).
     */
    public void blit(Raster src, int x, int y)
    {
        // Full source with origin 0, 0; blitRegion still trims it to this raster's clip and to
        // src's bounds.
        blitRegion(src, x, y, src.width, src.height, 0, 0);
    }

    /**
     * Row-major 0xRRGGBB values at index y * width + x; its length must stay width * height
     * because every method derives indexes from those fields.
     */
    public int pixels[];
    /**
     * Rotated copy made by rotate, null until the first call, laid out as width rows of length
     * height.
     */
    public int flipBuffer[];
    /**
     * width and height are public, but changing them without reallocating pixels breaks every
     * index computed from them.
     */
    public int width;
    public int height;
    /**
     * Clip rectangle with left and top inclusive and right and bottom exclusive; setClip keeps it
     * inside the raster, but direct writes to these public fields are not checked.
     */
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    /**
     * Current drawing color used by the primitives, 0 until setColor or setRgb is called.
     */
    private int color;
    /**
     * 16.16 sine values in half-degree steps, read only through sin and cos.
     */
    private int sinTable[];
    private int tanTable[];
}
