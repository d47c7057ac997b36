/*
 * Receives incoming Binder calls and routes them by the mode fixed at construction. In modes 1 and
 * 0, a call goes to handleTransaction after the interface check. In any other mode, including the
 * 2 set by the no-argument constructor, a fixed set of codes is decoded inline. Code 8 is the only
 * one acted on: its sign-in response is posted to the handler of the SignInCallbackStub this
 * object must then be. Codes 3, 4, 6, 7 and 9 are read and dropped.
 */
package collect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import client.SignInCallbackStub;

public abstract class RemoteCallbackStub extends Binder implements IInterface {

    public final int mode;

    @Override
    public final IBinder asBinder()
    {
        int mode=this.mode;
        return this;
    }

    /**
     * Returning false tells Binder the code was not handled. A subclass can override this to
     * answer codes in modes 0 and 1.
     */
    public boolean handleTransaction(int code
    , Parcel parcel
    , Parcel reply)
    {
        return false;
    }

    public RemoteCallbackStub()
    {
        this.mode=2;
    }

    public RemoteCallbackStub(int mode, String interfaceName)
    {
        this.mode = mode;
        // Both branches register this object under the given descriptor, so every mode yields the
        // same binding.
        switch (mode) {
            case 1:
                attachInterface(this, interfaceName);
                return;
            default:
                attachInterface(this, interfaceName);
                return;
        }
    }

    @Override
    public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags)
    throws RemoteException {
    switch (this.mode) {
        default:
            // Codes above the last user transaction are handled by Binder itself
            if (code > 16777215) {
                // When Binder does not claim a high code, the call falls through to the code
                // switch below.
                if (super.onTransact(code, parcel, reply, flags)) {
                    return true;
                }
            } else {
                // A caller whose interface token differs from this descriptor is rejected here,
                // before any argument is read.
                parcel.enforceInterface(getInterfaceDescriptor());
            }
            switch (code) {
            case 8: {
                signin.SignInResponse response = (signin.SignInResponse) parceling.ParcelUtils.readTyped(parcel, signin.SignInResponse.CREATOR);
                parceling.ParcelUtils.finishRead(parcel);
                // The cast holds only if this object is a SignInCallbackStub. The response is
                // wrapped with tag 12 and posted to its handler, so it runs on that handler's
                // thread rather than inside this incoming call.
                SignInCallbackStub callbacks = (SignInCallbackStub) this;
                tasks.TaggedRunnable task = new tasks.TaggedRunnable(callbacks, response, 12, false);
                callbacks.handler.post(task);
                break;
            }
            case 7: {
                Status status = (Status) parceling.ParcelUtils.readTyped(parcel, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) parceling.ParcelUtils.readTyped(parcel, GoogleSignInAccount.CREATOR);
                parceling.ParcelUtils.finishRead(parcel);
                break;
            }
            case 6: {
                Status status = (Status) parceling.ParcelUtils.readTyped(parcel, Status.CREATOR);
                parceling.ParcelUtils.finishRead(parcel);
                break;
            }
            case 9: {
                signin.SignInUpdate update = (signin.SignInUpdate) parceling.ParcelUtils.readTyped(parcel, signin.SignInUpdate.CREATOR);
                parceling.ParcelUtils.finishRead(parcel);
                break;
            }
            case 4: {
                Status status = (Status) parceling.ParcelUtils.readTyped(parcel, Status.CREATOR);
                parceling.ParcelUtils.finishRead(parcel);
                break;
            }
            case 3: {
                results.ConnectionStatus connectionStatus = (results.ConnectionStatus) parceling.ParcelUtils.readTyped(parcel, results.ConnectionStatus.CREATOR);
                signin.SignInDetails details = (signin.SignInDetails) parceling.ParcelUtils.readTyped(parcel, signin.SignInDetails.CREATOR);
                parceling.ParcelUtils.finishRead(parcel);
                break;
            }
            // An unknown code returns false without writing a reply.
            default:
                return false;
            }
            // Every decoded code reaches this line and gets an empty success reply.
            reply.writeNoException();
            return true;
        case 1:
            if (code > 16777215) {
                if (super.onTransact(code, parcel, reply, flags)) {
                    return true;
                }
            } else {
                parcel.enforceInterface(getInterfaceDescriptor());
            }
            return this.handleTransaction(code, parcel, reply);
        case 0:
            if (code > 16777215) {
                if (super.onTransact(code, parcel, reply, flags)) {
                    return true;
                }
            } else {
                parcel.enforceInterface(getInterfaceDescriptor());
            }
        }
        // Mode 0 falls out of the switch to this line after making the same checks that mode 1
        // makes.
        return this.handleTransaction(code, parcel, reply);
    }

}
