/*
 * Installs bundled landmark content into the plugin data folder and then serves the loaded
 * landmark catalog to placement and event code. The install path takes a one-time backup, copies
 * only bundled files that are missing, migrates unedited event templates and then reloads. A
 * reload builds a fresh instance from catalog.yml and settings.yml and copies its loaded state
 * into this one only if reading succeeded. Selection methods read the catalog and remember, per
 * rarity and per landmark id, the last structure and event chosen, so the same one is not picked
 * twice in a row. Site methods scan loaded terrain for a flat, empty, anchored footprint and can
 * explain why a spot is rejected.
 */
package com.Cydetec.airdrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LandmarkCatalog {
    /**
     * Both configurations start empty; enabled stays false until a successful reload sets ready.
     */
    private final AirdropPlugin plugin; private YamlConfiguration catalog=new YamlConfiguration(),settings=new YamlConfiguration();
    /**
     * lastStructure is keyed by rarity, where null is a valid HashMap key, and lastEvent is keyed
     * by landmark id. ready is true only after prepareReload read a catalog that has a structures
     * section.
     */
    private final Map<String,String> lastStructure=new HashMap<>(),lastEvent=new HashMap<>(); private boolean ready;
    public LandmarkCatalog(AirdropPlugin plugin){this.plugin=plugin;}
    /**
     * When ContentInstall.core reports true, nothing is copied or migrated and only reload runs;
     * otherwise any exception in the steps below sets ready false and disables landmarks.
     */
    public void installAndLoad(){if(ContentInstall.core(plugin)){reload();return;}
        // The backup zip is made only while the install marker is absent, so it runs on the first
        // install and again after any run that failed before the marker was written.
        try{YamlConfiguration manifest=new YamlConfiguration();try(var source=plugin.getResource("landmarks/manifest.yml")){if(source==null)throw new IOException("Missing landmark manifest");manifest.load(new InputStreamReader(source,StandardCharsets.UTF_8));}Path root=plugin.getDataFolder().toPath().toAbsolutePath().normalize();Path marker=ContentLayout.resolve(root,"landmarks/installed-3.6.0.txt");if(!Files.exists(marker))backup(root);
            // Each listed path must resolve inside the data folder and lie under landmarks/ or
            // structures/landmarks/, or the whole install aborts. Existing files are skipped, so
            // user edits survive. The file is copied to a temp file in the same directory and then
            // moved without REPLACE_EXISTING, so a target that appears in the meantime makes the
            // move fail rather than be overwritten; the finally removes the temp file either way.
            for(String name:manifest.getStringList("files")){Path target=ContentLayout.resolve(root,name);if(!target.startsWith(root)||!(name.startsWith("landmarks/")||name.startsWith("structures/landmarks/")))throw new IOException("Invalid bundled path");if(Files.exists(target))continue;Files.createDirectories(target.getParent());try(var source=plugin.getResource(name)){if(source==null)throw new IOException("Missing bundled file: "+name);Path partial=Files.createTempFile(target.getParent(),"install-",".tmp");try{Files.copy(source,partial,StandardCopyOption.REPLACE_EXISTING);Files.move(partial,target);}finally{Files.deleteIfExists(partial);}}}
            // Written only after every listed file was handled, so an earlier failure repeats the
            // backup and the copy loop on the next start.
            Files.writeString(marker,"Additive content installed; existing files preserved.\n");
            // Runs after the copy loop because migration reads every listed template from disk,
            // and a missing one throws into the catch below.
            migrateSoloEvents(root);
            reload();}
        catch(Exception e){ready=false;plugin.getLogger().severe("Landmarks disabled: "+e.getMessage());}}

    // Replace event templates whose hash matches the shipped original; preserve edited ones and warn about each.
    private void migrateSoloEvents(Path root) throws Exception{Path done=ContentLayout.resolve(root,"landmarks/balance-3.6.2.done");if(Files.exists(done))return;
        // The done marker makes this a one-time step. It is written only after the loop finishes,
        // so an exception reruns the whole migration on the next start with a fresh timestamped
        // backup folder.
        YamlConfiguration manifest=new YamlConfiguration();try(var r=plugin.getResource("landmarks/solo-migration-3.6.2.yml")){if(r==null)throw new IOException("Missing solo migration manifest");manifest.load(new InputStreamReader(r,StandardCharsets.UTF_8));}ConfigurationSection hashes=manifest.getConfigurationSection("original-sha256");if(hashes==null)throw new IOException("Invalid solo migration manifest");Path backup=root.resolve("backups/landmark-balance-3.6.2-"+System.currentTimeMillis());int updated=0,preserved=0;
        // The id pattern admits only twelve names and keeps ids from forming paths outside
        // landmarks/events.
        for(String id:hashes.getKeys(false)){if(!id.matches("lm_(common|rare|epic|legendary)_(recovery|breach|siege)"))throw new IOException("Invalid migration ID");String resource="landmarks/events/"+id+".yml";Path target=ContentLayout.resolve(root,resource);byte[] current=Files.readAllBytes(target);byte[] bundled;try(var r=plugin.getResource(resource)){if(r==null)throw new IOException("Missing solo template");bundled=r.readAllBytes();}
            // Files identical to the bundled template count as neither updated nor preserved.
            // Otherwise the SHA-256 of the current bytes is formatted as lowercase hex and
            // compared with the manifest entry; a mismatch, or a missing entry where getString
            // returns null, counts as a user edit.
            if(Arrays.equals(current,bundled))continue;String hash=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(current));if(!hash.equals(hashes.getString(id))){preserved++;plugin.getLogger().warning("Preserved edited landmark event "+id+"; merge the solo template manually if wanted.");continue;}
            // Make sure the bundled template parses before it replaces the current file.
            YamlConfiguration ignored=new YamlConfiguration();ignored.loadFromString(new String(bundled,StandardCharsets.UTF_8));Files.createDirectories(backup);Files.write(backup.resolve(id+".yml"),current,StandardOpenOption.CREATE_NEW);Path replacement=Files.createTempFile(target.getParent(),"solo-",".tmp");try{Files.write(replacement,bundled);try{Files.move(replacement,target,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(replacement,target,StandardCopyOption.REPLACE_EXISTING);}}finally{Files.deleteIfExists(replacement);}updated++;}
        // The counts cover only templates that differed from the bundled copy.
        Files.writeString(done,"Updated "+updated+" original templates; preserved "+preserved+" edited templates.\n");plugin.getLogger().info("Solo landmark balance: "+updated+" original templates updated (backed up); "+preserved+" custom templates preserved.");}
    /**
     * Zips every regular file under the data folder except the backups folder, which also keeps
     * the archive being written out of itself. isRegularFile follows links, so linked files pass
     * the filter and are skipped explicitly. Entry names use forward slashes on every platform.
     */
    private void backup(Path root) throws IOException{Files.createDirectories(root);Path backups=root.resolve("backups");Files.createDirectories(backups);Path archive=backups.resolve("before-landmarks-"+System.currentTimeMillis()+".zip");try(var out=new ZipOutputStream(Files.newOutputStream(archive));var paths=Files.walk(root)){for(Path file:paths.filter(Files::isRegularFile).filter(p->!p.startsWith(backups)).toList()){if(Files.isSymbolicLink(file))continue;out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\','/')));Files.copy(file,out);out.closeEntry();}}plugin.getLogger().info("Saved pre-landmark plugin-data backup: "+archive.getFileName());}

    /**
     * Reading and committing are separate steps, so a failed read leaves catalog, settings and
     * ready exactly as they were.
     */
    public void reload(){try{applyReload(prepareReload());}catch(Exception e){plugin.getLogger().warning("Landmark reload rejected; retaining previous catalog: "+e.getMessage());}}
    /**
     * When core content is installed and both files are absent, the returned instance has ready
     * false, so applying it disables landmarks instead of failing. Otherwise both files must read
     * and the catalog must have a structures section, which ids relies on being non-null. Failures
     * are rethrown as IllegalArgumentException with the cause attached.
     */
    public LandmarkCatalog prepareReload(){try{var catalogFile=ContentFiles.file(plugin,"landmarks/catalog.yml");var settingsFile=ContentFiles.file(plugin,"landmarks/settings.yml");if(ContentInstall.core(plugin)&&!catalogFile.exists()&&!settingsFile.exists()){ReloadInputs.absent(catalogFile);ReloadInputs.absent(settingsFile);return new LandmarkCatalog(plugin);}var configuration=ReloadInputs.read(ContentFiles.file(plugin,"landmarks/catalog.yml"));var policy=ReloadInputs.read(ContentFiles.file(plugin,"landmarks/settings.yml"));if(configuration.getConfigurationSection("structures")==null)throw new IOException("Catalog has no structures");var replacement=new LandmarkCatalog(plugin);replacement.catalog=configuration;replacement.settings=policy;replacement.ready=true;return replacement;}catch(Exception e){throw new IllegalArgumentException("Invalid landmark catalog: "+e.getMessage(),e);}}
    /**
     * Only the three loaded fields are copied, so the last-structure and last-event memory
     * survives a reload.
     */
    public void applyReload(LandmarkCatalog replacement){catalog=replacement.catalog;settings=replacement.settings;ready=replacement.ready;}
    /**
     * Missing keys count as true.
     */
    public boolean enabled(){return ready&&settings.getBoolean("enabled",true);} public boolean eventsEnabled(){return enabled()&&settings.getBoolean("events-enabled",true);}
    /**
     * An id that is also set under structures in the plugin's main config returns null here, as
     * does any id while disabled.
     */
    public ConfigurationSection definition(String id){return enabled()&&!plugin.getConfig().isSet("structures."+id)?catalog.getConfigurationSection("structures."+id):null;}
    /**
     * Applies the same main-config exclusion as definition, plus a per-entry enabled flag that
     * defaults to true. A null rarity matches every entry, and sorting fixes the order before
     * callers shuffle.
     */
    public List<String> ids(String rarity){if(!enabled())return List.of();return catalog.getConfigurationSection("structures").getKeys(false).stream().filter(id->!plugin.getConfig().isSet("structures."+id)&&catalog.getBoolean("structures."+id+".enabled",true)).filter(id->rarity==null||rarity.equals(catalog.getString("structures."+id+".rarity"))).sorted().toList();}
    /**
     * One roll gates the whole selection: with the default of 80, a roll of 85.0 returns an empty
     * list and 12.0 continues. The structure last placed for this rarity is moved to the end, not
     * removed, so it is still offered when it is the only one.
     */
    public List<String> candidates(String rarity,Random random){if(!enabled()||random.nextDouble()*100>=settings.getDouble("selection-chance-percent",80))return List.of();List<String> values=new ArrayList<>(ids(rarity));Collections.shuffle(values,random);String last=lastStructure.get(rarity);if(values.size()>1&&values.remove(last))values.add(last);return values;}
    /**
     * Must follow a successful placement for candidates to push that id to the back.
     */
    public void placed(String rarity,String id){lastStructure.put(rarity,id);}
    /**
     * The previous event is dropped only when more than one eligible event remains. With a and b
     * eligible and a used last time, b is certain; with only a eligible, a repeats. When nothing
     * is eligible the result is null and the memory is unchanged.
     */
    public String chooseEvent(LandmarkContext context,Random random,Predicate<String> eligible){List<String> values=new ArrayList<>(context.profile().getStringList("events"));values.removeIf(id->!eligible.test(id));if(values.size()>1)values.remove(lastEvent.get(context.id()));if(values.isEmpty())return null;String value=values.get(random.nextInt(values.size()));lastEvent.put(context.id(),value);return value;}
    /**
     * Returns only .yml files directly in landmarks/events, sorted by path; a null listing yields
     * an empty list.
     */
    public List<File> eventFiles(){if(!enabled())return List.of();ReloadInputs.directory(ContentFiles.file(plugin,"landmarks/events"));File[] files=ContentFiles.file(plugin,"landmarks/events").listFiles(f->f.isFile()&&f.getName().endsWith(".yml"));return files==null?List.of():Arrays.stream(files).sorted().toList();}
    /**
     * Null when the structure is null or definition rejects its id.
     */
    public LandmarkContext context(StructureManager.PlacedStructure placed){if(placed==null)return null;var section=definition(placed.getStructureName());return section==null?null:new LandmarkContext(placed.getStructureName(),placed.getOrigin(),placed.getRotation(),section);}
    public Location findNearbySite(Location centre,ConfigurationSection profile,Location minimumCentre){return findNearbySite(centre,profile,minimumCentre,24);}
    /**
     * Candidate centres lie on an 8-block grid inside the search square and are tried nearest
     * first; the default radius of 24 gives 49 spots, starting at the centre. A spot is skipped
     * when its centre lies within half-size plus 2 of minimumCentre on both axes. Every footprint
     * column must be in a loaded chunk, and the highest blocks may differ by at most 2. The site
     * then sits one block above the highest, and clearSite decides.
     */
    public Location findNearbySite(Location centre,ConfigurationSection profile,Location minimumCentre,int searchRadius){World w=centre.getWorld();if(w==null)return null;int half=Math.min(16,Math.max(1,profile.getInt("half-size",8)));List<int[]> offsets=new ArrayList<>();for(int x=-searchRadius;x<=searchRadius;x+=8)for(int z=-searchRadius;z<=searchRadius;z+=8)offsets.add(new int[]{x,z});offsets.sort(Comparator.comparingInt(p->p[0]*p[0]+p[1]*p[1]));for(int[] offset:offsets){int x=centre.getBlockX()+offset[0],z=centre.getBlockZ()+offset[1];if(minimumCentre!=null&&minimumCentre.getWorld().equals(w)&&Math.abs(x-minimumCentre.getBlockX())<=half+2&&Math.abs(z-minimumCentre.getBlockZ())<=half+2)continue;int top=Integer.MIN_VALUE,bottom=Integer.MAX_VALUE;boolean loaded=true;for(int dx=-half;dx<=half&&loaded;dx++)for(int dz=-half;dz<=half;dz++){if(!w.isChunkLoaded(x+dx>>4,z+dz>>4)){loaded=false;break;}int surface=w.getHighestBlockYAt(x+dx,z+dz);top=Math.max(top,surface);bottom=Math.min(bottom,surface);}if(loaded&&top-bottom<=2){Location site=new Location(w,x,top+1,z);if(clearSite(site,profile))return site;}}return null;}
    public boolean clearSite(Location origin,ConfigurationSection profile){return siteProblem(origin,profile)==null;}
    /**
     * half-size is clamped to 1..16 and height to 4..32. At origin height a column only has to be
     * replaceable, while each block from 1 to height-1 above it must also be empty. Looking down
     * up to 3 blocks, the first solid block anchors the column, but a tile-entity block met first
     * rejects the site even when it is solid. The first problem found is returned as text; null
     * means every column passed and the placement protection, when present, raised nothing for the
     * full box.
     */
    public String siteProblem(Location origin,ConfigurationSection profile){int half=Math.min(16,Math.max(1,profile.getInt("half-size",8))),height=Math.min(32,Math.max(4,profile.getInt("height",14)));World w=origin.getWorld();if(w==null)return "world is unavailable";for(int x=-half;x<=half;x++)for(int z=-half;z<=half;z++){Location base=origin.clone().add(x,0,z);if(!w.isChunkLoaded(base.getBlockX()>>4,base.getBlockZ()>>4))return "part of the footprint is in an unloaded chunk";if(!StructureSafety.canReplace(base))return "protected block, world border or height limit at "+coordinates(base);boolean anchored=false;for(int down=1;down<=3;down++){Block below=base.clone().subtract(0,down,0).getBlock();if(below.getState() instanceof TileState)return "an existing container or beacon is beneath the footprint at "+coordinates(below.getLocation());if(below.getType().isSolid()){anchored=true;break;}}if(!anchored)return "ground drops more than 3 blocks below the platform at "+coordinates(base);for(int y=1;y<height;y++){Location cell=base.clone().add(0,y,0);if(!StructureSafety.canReplace(cell))return "protected block, world border or height limit at "+coordinates(cell);if(!cell.getBlock().isEmpty())return "obstruction "+cell.getBlock().getType()+" at "+coordinates(cell);}}return plugin.getPlacementProtection()==null?null:plugin.getPlacementProtection().reason(origin.clone().add(-half,0,-half),origin.clone().add(half,height-1,half));}
    private String coordinates(Location location){return location.getBlockX()+", "+location.getBlockY()+", "+location.getBlockZ();}
}
