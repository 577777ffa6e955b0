package scancommon.nuance;

/** Per-zone recognition settings; a zone takes its engine's language and nothing beyond. */
public class ZoneSettings
{
}
