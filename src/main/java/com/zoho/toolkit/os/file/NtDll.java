package com.zoho.toolkit.os.file;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

/**
 * The ntdll.dll calls and structures that the handle based detector reads open handles with.
 */
interface NtDll extends com.sun.jna.Library {

	/**
	 * Loaded once, when the interface is first used; DEFAULT_OPTIONS applies JNA's Win32 string
	 * and name mappings.
	 */
	NtDll INSTANCE = Native.load("ntdll", NtDll.class, W32APIOptions.DEFAULT_OPTIONS);

	int NtQuerySystemInformation(int systemInformationClass, Pointer systemInformation, int length, IntByReference returnLength);

	int NtDuplicateObject(WinNT.HANDLE sourceProcess, WinNT.HANDLE sourceHandle, WinNT.HANDLE targetProcess,
			WinNT.HANDLEByReference targetHandle, int desiredAccess, int attributes, int options);

	int NtQueryObject(WinNT.HANDLE handle, int objectInformationClass, Pointer objectInformation, int length, IntByReference returnLength);

	@Structure.FieldOrder({ "Length", "MaximumLength", "Buffer" })
	class UNICODE_STRING extends Structure {
		// Length is in bytes and is unsigned 16-bit; asString masks it and halves it to get
		// characters.
		public short Length;
		public short MaximumLength;
		public Pointer Buffer;
	}

	@Structure.FieldOrder({ "ProcessId", "ObjectTypeNumber", "Flags", "Handle", "Object", "GrantedAccess" })
	class SYSTEM_HANDLE extends Structure {
		public int ProcessId;
		public byte ObjectTypeNumber;
		public byte Flags;
		// Sixteen bits in Java's signed short, so handle values above 0x7FFF read negative unless
		// masked with 0xFFFF.
		public short Handle;
		public Pointer Object;
		public int GrantedAccess;
	}

	/**
	 * A count followed by that many entries; read() sizes the array from the count.
	 */
	@Structure.FieldOrder({ "HandleCount", "Handles" })
	class SYSTEM_HANDLE_INFORMATION extends Structure {
		public int HandleCount;
		// One-element placeholder so the structure has a size before read() learns the real count.
		public SYSTEM_HANDLE[] Handles = new SYSTEM_HANDLE[1];

		public SYSTEM_HANDLE_INFORMATION(Pointer p) {
			super(p);
		}

		@Override
		public void read() {
			// The count is read straight from offset 0, so the array is sized before super.read()
			// fills it.
			HandleCount = getPointer().getInt(0);
			// At least one element, because JNA rejects zero-length array fields; a count of 0
			// still reads one entry.
			Handles = new SYSTEM_HANDLE[Math.max(1, HandleCount)];
			super.read();
		}
	}

	@Structure.FieldOrder({ "Name" })
	class OBJECT_TYPE_INFORMATION extends Structure {
		public UNICODE_STRING Name;

		public OBJECT_TYPE_INFORMATION(Pointer p) {
			super(p);
		}
	}

	@Structure.FieldOrder({ "Name" })
	class OBJECT_NAME_INFORMATION extends Structure {
		public UNICODE_STRING Name;

		public OBJECT_NAME_INFORMATION(Pointer p) {
			super(p);
		}

		String asString() {
			// Length counts UTF-16 bytes: 24 bytes give 12 chars. A null buffer gives "".
			return Name.Buffer == null ? "" : new String(Name.Buffer.getCharArray(0, (Name.Length & 0xFFFF) / 2));
		}
	}
}
