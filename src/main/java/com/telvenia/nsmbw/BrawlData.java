/*
 * Holds a built-in table of fighter kinds, each with a display name and five special-move names,
 * and builds the live roster that roster(), byKind, indexOfKind and nameOf read. loadMod replaces
 * that roster: it finds the mod folder and walks to its FighterConfig directory, matching names
 * case-insensitively. It reads the header of each matching FighterXX.dat for an internal name and
 * turns that into a display name through the MOD_NAMES table or a capitalisation rule. The new
 * fighters are appended after the base ones. The roster field is the only mutable state; until
 * loadMod runs, or if it fails, it holds the base table.
 */
package com.telvenia.nsmbw;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Brawl fighter kinds, display names and special-move names, plus the fighters
 * a mod adds through BrawlEx.
 * Kind 16 maps to the Ice Climbers; kinds 48/49 are Giga Bowser / Wario-Man.
 */
final class BrawlData {
    /**
     * Static holder; the private constructor blocks instances from outside the class.
     */
    private BrawlData() {
    }

    /** A fighter with its display name and its five special moves. */
    static final class Fighter {
        /**
         * Not the array position: FIGHTERS is not ordered by kind, so use indexOfKind to find a
         * slot.
         */
        final int kind;          // Brawl fighter kind id
        final String name;
        /**
         * Indices line up with MOVE_LABELS; fighters added from a mod are built with no moves, so
         * for them this is a zero-length array, not null.
         */
        final String[] moves;    // {B, Side B, Up B, Down B, Final Smash}

        /**
         * The varargs array is stored as given, not copied.
         */
        Fighter(int kind, String name, String... moves) {
            this.kind = kind;
            this.name = name;
            this.moves = moves;
        }
    }

    /**
     * Labels for moves indices 0 to 4, in the same order as each Fighter's moves array.
     */
    static final String[] MOVE_LABELS = {"B", "Side B", "Up B", "Down B", "Final Smash"};

    /** The base game's fighters. */
    static final Fighter[] FIGHTERS = {
            new Fighter(0x00, "Mario", "Fireball", "Cape", "Super Jump Punch", "F.L.U.D.D.", "Mario Finale"),
            new Fighter(0x01, "Donkey Kong", "Giant Punch", "Headbutt", "Spinning Kong", "Hand Slap", "Konga Beat"),
            new Fighter(0x02, "Link", "Hero's Bow", "Gale Boomerang", "Spin Attack", "Bomb", "Triforce Slash"),
            new Fighter(0x03, "Samus", "Charge Shot", "Missile", "Screw Attack", "Bomb", "Zero Laser"),
            new Fighter(0x05, "Kirby", "Inhale", "Hammer", "Final Cutter", "Stone", "Cook Kirby"),
            new Fighter(0x06, "Fox", "Blaster", "Fox Illusion", "Fire Fox", "Reflector", "Landmaster"),
            new Fighter(0x07, "Pikachu", "Thunder Jolt", "Skull Bash", "Quick Attack", "Thunder", "Volt Tackle"),
            new Fighter(0x1B, "Diddy Kong", "Peanut Popgun", "Monkey Flip", "Rocketbarrel Boost", "Banana Peel", "Rocketbarrel Barrage"),
            new Fighter(0x0D, "Zelda", "Nayru's Love", "Din's Fire", "Farore's Wind", "Transform (Sheik)", "Light Arrow"),
            new Fighter(0x0E, "Sheik", "Needle Storm", "Chain", "Vanish", "Transform (Zelda)", "Light Arrow"),
            new Fighter(0x17, "Pit", "Palutena's Arrow", "Angel Ring", "Wings of Icarus", "Mirror Shield", "Palutena's Army"),
            new Fighter(0x16, "Meta Knight", "Mach Tornado", "Drill Rush", "Shuttle Loop", "Dimensional Cape", "Galaxia Darkness"),
            new Fighter(0x1E, "Squirtle", "Water Gun", "Withdraw", "Waterfall", "Pokémon Change", "Triple Finish"),
            new Fighter(0x1F, "Ivysaur", "Bullet Seed", "Razor Leaf", "Vine Whip", "Pokémon Change", "Triple Finish"),
            new Fighter(0x1D, "Charizard", "Flamethrower", "Rock Smash", "Fly", "Pokémon Change", "Triple Finish"),
            new Fighter(0x22, "Ike", "Eruption", "Quick Draw", "Aether", "Counter", "Great Aether"),
            new Fighter(0x0C, "Peach", "Toad", "Peach Bomber", "Peach Parasol", "Vegetable", "Peach Blossom"),
            new Fighter(0x04, "Yoshi", "Egg Lay", "Egg Roll", "Egg Throw", "Yoshi Bomb", "Super Dragon"),
            new Fighter(0x0F, "Ice Climbers", "Ice Shot", "Squall Hammer", "Belay", "Blizzard", "Iceberg"),
            new Fighter(0x20, "King Dedede", "Inhale", "Waddle Dee Toss", "Super Dedede Jump", "Jet Hammer", "Waddle Dee Army"),
            new Fighter(0x0B, "Bowser", "Fire Breath", "Flying Slam", "Whirling Fortress", "Bowser Bomb", "Giga Bowser"),
            new Fighter(0x15, "Wario", "Chomp", "Wario Bike", "Corkscrew", "Wario Waft", "Wario-Man"),
            new Fighter(0x19, "Olimar", "Pikmin Pluck", "Pikmin Throw", "Pikmin Chain", "Pikmin Order", "End of Day"),
            new Fighter(0x1A, "Lucas", "PK Freeze", "PK Fire", "PK Thunder", "PSI Magnet", "PK Starstorm"),
            new Fighter(0x08, "Luigi", "Fireball", "Green Missile", "Super Jump Punch", "Luigi Cyclone", "Negative Zone"),
            new Fighter(0x09, "Captain Falcon", "Falcon Punch", "Raptor Boost", "Falcon Dive", "Falcon Kick", "Blue Falcon"),
            new Fighter(0x0A, "Ness", "PK Flash", "PK Fire", "PK Thunder", "PSI Magnet", "PK Starstorm"),
            new Fighter(0x11, "Marth", "Shield Breaker", "Dancing Blade", "Dolphin Slash", "Counter", "Critical Hit"),
            new Fighter(0x12, "Mr. Game & Watch", "Chef", "Judge", "Fire", "Oil Panic", "Octopus"),
            new Fighter(0x13, "Falco", "Blaster", "Falco Phantasm", "Fire Bird", "Reflector", "Landmaster"),
            new Fighter(0x14, "Ganondorf", "Warlock Punch", "Flame Choke", "Dark Dive", "Wizard's Foot", "Beast Ganon"),
            new Fighter(0x18, "Zero Suit Samus", "Paralyzer", "Plasma Whip", "Plasma Wire", "Flip Jump", "Power Suit Samus"),
            new Fighter(0x21, "Lucario", "Aura Sphere", "Force Palm", "Extreme Speed", "Double Team", "Aura Storm"),
            new Fighter(0x23, "R.O.B.", "Robo Beam", "Arm Rotor", "Robo Burner", "Gyro", "Diffusion Beam"),
            new Fighter(0x25, "Jigglypuff", "Rollout", "Pound", "Sing", "Rest", "Puff Up"),
            new Fighter(0x29, "Toon Link", "Hero's Bow", "Boomerang", "Spin Attack", "Bomb", "Triforce Slash"),
            new Fighter(0x2C, "Wolf", "Blaster", "Wolf Flash", "Fire Wolf", "Reflector", "Landmaster"),
            new Fighter(0x2E, "Snake", "Hand Grenade", "Remote Missile", "Cypher", "C4", "Grenade Launcher"),
            new Fighter(0x2F, "Sonic", "Homing Attack", "Spin Dash", "Spring Jump", "Spin Charge", "Super Sonic"),
    };

    /**
     * The shown code only ever replaces this reference with a whole new array; volatile so that
     * readers on other threads see the array once loadMod assigns it.
     */
    private static volatile Fighter[] roster = FIGHTERS;

    /** Internal names of mod fighters (uppercased) -> display names. */
    private static final Map<String, String> MOD_NAMES = new HashMap<>();

    /**
     * Returns the live array itself, whatever loadMod last assigned.
     */
    static Fighter[] roster() { return roster; }

    /** The fighter with the given Brawl kind, or null; 16 reuses the Ice Climbers' slot,
     *  48/49 (Giga Bowser / Wario-Man) reuse Bowser's/Wario's. */
    static Fighter byKind(int kind) {
        // Three alias kinds are remapped before the search, so for example kind 0x30 returns the
        // entry whose kind is 0x0B; the scan is linear over the current roster and returns the
        // first match.
        if (kind == 0x10) kind = 0x0F;
        if (kind == 0x30) kind = 0x0B;
        if (kind == 0x31) kind = 0x15;
        for (Fighter f : roster) if (f.kind == kind) return f;
        return null;
    }

    /** Index in the roster, or -1. */
    static int indexOfKind(int kind) {
        // Goes through byKind so aliases resolve, then finds the slot by identity; for example
        // 0x10 yields 18, the index of the 0x0F entry in the base table.
        Fighter f = byKind(kind);
        if (f == null) return -1;
        Fighter[] r = roster;
        for (int i = 0; i < r.length; i++) if (r[i] == f) return i;
        return -1;
    }

    static String nameOf(int kind) {
        // Kinds 0x30 and 0x31 get their own names here even though byKind resolves them to other
        // entries; an unknown kind falls back to a decimal label, so 99 gives "Fighter 99".
        if (kind == 0x30) return "Giga Bowser";
        if (kind == 0x31) return "Wario-Man";
        Fighter f = byKind(kind);
        return f != null ? f.name : "Fighter " + kind;
    }

    static void loadMod(Context ctx) {
        // Starting from the base table means a missing mod folder, or any IOException or
        // RuntimeException, leaves roster at FIGHTERS rather than at a partial list; a failure is
        // only logged.
        Fighter[] r = FIGHTERS;
        try {
            // The chosen mod build, else the first one; "vanilla" or no builds keep the base
            // roster. A mod's files are looked up under dataDir/SD/<modId>.
            File modDir = AppFiles.modDir(ctx);
            if (modDir != null) {
                r = withMod(modDir);
            }
        } catch (IOException | RuntimeException e) {
            Log.w("BrawlData", "cannot read the mod's fighters", e);
        }
        // Assigned once after all reading is done, so readers get either the old array or the
        // finished new one.
        roster = r;
    }

    /** The base fighters plus one entry per fighter the mod adds in its BrawlEx
     *  FighterConfig folder (FighterXX.dat), sorted by name. */
    private static Fighter[] withMod(File modDir) throws IOException {
        // Each path segment is matched ignoring case; if the folder is missing or cannot be
        // listed, the base table is returned unchanged.
        File configDir = findDir(modDir, "pf/BrawlEx/FighterConfig");
        if (configDir == null) return FIGHTERS;
        File[] files = configDir.listFiles();
        if (files == null) return FIGHTERS;
        List<Fighter> added = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Set<String> usedNames = new HashSet<>();
        for (Fighter f : FIGHTERS) usedNames.add(f.name.toLowerCase(Locale.ROOT));
        // Sorting by file name fixes which file wins when two share an internal name, and which
        // one gets the suffix when display names clash.
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName();
            // Accepts names such as Fighter2A.dat in any case: 7 characters of prefix, 2 hex
            // digits and 4 for .dat make 13, so Fighter123.dat (14) is skipped.
            if (!n.regionMatches(true, 0, "Fighter", 0, 7)
                    || !n.toLowerCase(Locale.ROOT).endsWith(".dat")
                    || n.length() != 13) continue;          // only two-hex-digit slots matter here
            int kind;
            // A pair that is not hex, as in FighterZZ.dat, skips the file.
            try { kind = Integer.parseInt(n.substring(7, 9), 16); }
            catch (NumberFormatException e) { continue; }
            // Kinds above 0x31 are always new; lower ones only if unused by the base game.
            if (kind <= 0x31 && (byKindIn(FIGHTERS, kind) != null || kind == 0x10 || kind == 0x1C
                    || kind >= 0x30)) continue;
            // Only kinds that passed the filter above reach here: 0x24 (no base entry) and 0x3F
            // pass, while 0x10, 0x1C, 0x30, 0x31 and every base kind are skipped. Then a file
            // without the header or with a blank name is dropped, as is any later file whose
            // internal name equals an earlier one ignoring case.
            String internal = internalName(f);
            if (internal == null || !seen.add(internal.toUpperCase(Locale.ROOT))) continue;
            String name = displayName(internal);
            // Names are compared ignoring case against base names and earlier mod names; a clash
            // appends " (mod)". For example ZAKOBALL and ZAKOGREEN both map to Green Alloy, so
            // whichever file sorts later becomes "Green Alloy (mod)".
            if (!usedNames.add(name.toLowerCase(Locale.ROOT))) {
                name += " (mod)"; usedNames.add(name.toLowerCase(Locale.ROOT));
            }
            // Built with no move names, so moves is empty for every added fighter.
            added.add(new Fighter(kind, name));
        }
        // When no file qualifies, the shared base array itself is returned rather than a copy.
        if (added.isEmpty()) return FIGHTERS;
        // Only the added fighters are sorted by name; the base fighters stay at the front in table
        // order, so their indices match their positions in FIGHTERS.
        added.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        Fighter[] out = Arrays.copyOf(FIGHTERS, FIGHTERS.length + added.size());
        for (int i = 0; i < added.size(); i++) out[FIGHTERS.length + i] = added.get(i);
        return out;
    }

    /**
     * Like byKind but with no alias remapping and over a given list; withMod passes FIGHTERS so
     * its check does not depend on the current roster.
     */
    private static Fighter byKindIn(Fighter[] list, int kind) {
        for (Fighter f : list) if (f.kind == kind) return f;
        return null;
    }

    /**
     * Walks one segment at a time, looking only at subdirectories and taking the first
     * case-insensitive match in listing order; returns null as soon as a segment is missing or a
     * folder cannot be listed.
     */
    private static File findDir(File dir, String rel) {
        for (String part : rel.split("/")) {
            File next = null;
            File[] kids = dir.listFiles(File::isDirectory);
            if (kids == null) return null;
            for (File k : kids) if (k.getName().equalsIgnoreCase(part)) { next = k; break; }
            if (next == null) return null;
            dir = next;
        }
        return dir;
    }

    /** The internal name from an FCFG header, or null for short or other files. */
    private static String internalName(File fcfg) throws IOException {
        // 208 bytes cover the 4-byte magic and the name field from 0xB0 to the end, at most 32
        // bytes.
        byte[] h = new byte[208];
        int got = 0;
        try (FileInputStream in = new FileInputStream(fcfg)) {
            // read may return fewer bytes than asked, so the loop keeps reading until the buffer
            // is full; reaching end of stream first means the file is too short, and the result is
            // null.
            while (got < h.length) {
                int r = in.read(h, got, h.length - got);
                if (r < 0) return null;
                got += r;
            }
        }
        // A file that does not start with the ASCII bytes FCFG is not treated as a fighter config.
        if (h[0] != 'F' || h[1] != 'C' || h[2] != 'F' || h[3] != 'G') return null;
        int end = 0xB0; // NUL-padded internal name at 0xB0
        while (end < h.length && h[end] != 0) end++;
        // The name runs to the first NUL, or to byte 208 if there is none; surrounding spaces are
        // trimmed, and a blank result counts as no name.
        String s = new String(h, 0xB0, end - 0xB0, StandardCharsets.US_ASCII).trim();
        return s.isEmpty() ? null : s;
    }

    private static String displayName(String internal) {
        // internal is non-empty here because internalName never returns an empty string, so
        // charAt(0) below is in range. The MOD_NAMES lookup comes first; otherwise a mixed-case
        // name is kept as is (AbCd stays AbCd), and a name equal to its upper case is title-cased,
        // so ABCD becomes Abcd.
        String known = MOD_NAMES.get(internal.toUpperCase(Locale.ROOT));
        if (known != null) return known;
        if (!internal.equals(internal.toUpperCase(Locale.ROOT))) return internal;
        return String.valueOf(internal.charAt(0))
                + internal.substring(1).toLowerCase(Locale.ROOT);
    }

    static {
        // Flat list of pairs: key, then display name. Keys are upper-case so that displayName's
        // upper-cased lookup matches. Several keys share one display name, and withMod separates
        // those with its " (mod)" suffix.
        String[] d = {
            "ALUCARD", "Alucard", "BANJOKAZUI", "Banjo-Kazooie", "BAYONETTA", "Bayonetta",
            "BIGBOSS", "Big Boss", "BLACKKNIGHT", "Black Knight", "BLACKSHADOW", "Black Shadow",
            "BLAZIKEN", "Blaziken", "BLOOD", "Blood Falcon", "BOMBERMAN", "Bomberman",
            "BRAWLMK", "Meta Knight (Brawl)", "CHIEF", "Master Chief", "CHROM", "Chrom",
            "CHROMULT", "Chrom (Ultimate)", "CLOUD", "Cloud", "CORRIN", "Corrin",
            "DAISY", "Daisy", "DARKSAMUS", "Dark Samus", "DARKSAMUSULT", "Dark Samus (Ultimate)",
            "DEATHBORN", "Deathborn", "DEDEDESPECIAL", "King Dedede (Ultimate)", "DOMINO", "Sami",
            "DRAGONKING", "Dragon King", "DRLUIGI", "Dr. Luigi", "DRMARIO", "Dr. Mario",
            "FALCOSPECIAL", "Falco (Special)", "FIERCE", "Fierce Deity", "GENO", "Geno",
            "GIANTDK", "Giant D.K.", "GKOOPADRY", "Giga Dry Bowser", "GPURIN", "Big Jigglypuff",
            "GRENINJA", "Greninja", "HERO", "Hero", "INCINEROAR", "Incineroar",
            "ISAAC", "Isaac", "ISABELLE", "Isabelle", "JOKER", "Joker",
            "KAZUYA", "Kazuya Mishima", "KEN", "Ken", "KJOE", "Knuckle Joe",
            "KNUCKLES", "Knuckles", "KOOPADRY", "Dry Bowser", "KROOL", "King K. Rool",
            "KUMATORA", "Kumatora", "LANCER", "Elizabeth", "LITTLEMAC", "Little Mac",
            "LUCARIOMEGA", "Mega Lucario", "LUCASSPECIAL", "Lucas (Special)", "LUCINA", "Lucina",
            "LUCINAECHO", "Lucina (Echo)", "LYN", "Lyn", "MASKEDMAN", "Masked Man",
            "MEGAMAN", "Mega Man", "MEGAMANX", "Mega Man X", "METALFACE", "Metal Face",
            "METALMARIO", "Metal Mario", "METALSONIC", "Metal Sonic", "MEWTWO", "Mewtwo",
            "MEWTWOMEGA", "Mega Mewtwo Y", "MYTHRA", "Mythra", "NAVARRE", "Navarre",
            "NINTEN", "Ninten", "NU", "Nu-13", "PACMAN", "PAC-MAN",
            "PALUTENA", "Palutena", "PHANTOMG", "Phantom Ganon", "PICHU", "Pichu",
            "PIKMIN2", "Louie", "PIKMIN3", "Alph", "PITB", "Dark Pit",
            "POKELIZARDONM", "Mega Charizard X", "PRIMID", "Primid", "PYRA", "Pyra",
            "RICHTER", "Richter", "RIDLEY", "Ridley", "ROBIN", "Robin",
            "ROCK", "Rock", "ROY", "Roy", "ROYSPECIAL", "Roy (Special)",
            "RYU", "Ryu", "SANDBAG", "Sandbag", "SANS", "Sans",
            "SCEPTILE", "Sceptile", "SEPHIROTH", "Sephiroth", "SHADOW", "Shadow",
            "SHOVEL", "Shovel Knight", "SHULK", "Shulk", "SILVER", "Silver",
            "SIMON", "Simon", "SOL", "Sol Badguy", "SORA", "Sora",
            "SQUALL", "Squall", "SSUITLESS", "Suitless Samus", "SUBZERO", "Sub-Zero",
            "SUKAPON", "Sukapon", "SUPERSHADOW", "Super Shadow", "SUPERSONIC", "Super Sonic",
            "SWORDGANON", "Ganondorf (Sword)", "SZEROSUITHEELS", "Zero Suit Samus (Heels)", "TAILS", "Tails",
            "TERRY", "Terry", "TOAD", "Toad", "TOONZELDA", "Toon Zelda",
            "VECTORMAN", "VectorMan", "WADDLE", "Bandana Dee", "WALUIGI", "Waluigi",
            "WIIFIT", "Wii Fit Trainer", "WOLFSPECIAL", "Wolf (Special)", "YOUNGLINK", "Young Link",
            "YU", "Yu Narukami", "ZACK", "Zack", "ZAKOBALL", "Green Alloy",
            "ZAKOBLUE", "Blue Alloy", "ZAKOBOY", "Red Alloy", "ZAKOCHILD", "Yellow Alloy",
            "ZAKOGIRL", "Blue Alloy", "ZAKOGREEN", "Green Alloy", "ZAKORED", "Red Alloy",
            "ZAKOYELLOW", "Yellow Alloy", "ZERAORA", "Zeraora", "ZERO", "Zero",
        };
        // Steps by two; the i + 1 bound means an odd trailing entry is ignored rather than read
        // past the end.
        for (int i = 0; i + 1 < d.length; i += 2) MOD_NAMES.put(d[i], d[i + 1]);
    }

    /** Controls and what they do. */
    static final String[][] CONTROLS = {
            {"Left stick", "Move · tilt up to jump · smash = flick + A"},
            {"Right stick", "C-stick: smash attacks (aerials in the air)"},
            {"A (bottom)", "Attack"},
            {"B (right)", "Special: tilt for Side / Up / Down B"},
            {"X (left) · Y (top)", "Jump"},
            {"L2 · R2", "Shield · + stick: roll / spot dodge · in air: air dodge"},
            {"R1", "Z: grab (shield + A also grabs) · throw item"},
            {"Smash Ball", "Hit it until it breaks, then B for the Final Smash"},
            {"D-pad", "Taunts (up / side / down)"},
            {"Start", "Pause"},
    };
}
