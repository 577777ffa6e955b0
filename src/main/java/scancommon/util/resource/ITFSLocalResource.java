package scancommon.util.resource;

/** A resource of the file store that is held on the local disk. */
public interface ITFSLocalResource extends Resource
{
}
