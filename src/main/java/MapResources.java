public interface MapResources {
	/**
	 * Parallel to mapNames by index: maps 0 to 4 use the grassplot pak, and maps 5 to 8 the magma
	 * pak.
	 */
	public static final String[] pakNames = {
			"MapResourceGrassplot.pak",
			"MapResourceGrassplot.pak",
			"MapResourceGrassplot.pak",
			"MapResourceGrassplot.pak",
			"MapResourceGrassplot.pak",
			"MapResourceMagma.pak",
			"MapResourceMagma.pak",
			"MapResourceMagma.pak",
			"MapResourceMagma.pak", };
	public static final String[] mapNames = {
			"map0",
			"map1",
			"map2",
			"map3", 
			"map4",
			"map5",
			"map6",
			"map7",
			"map8", };
}
