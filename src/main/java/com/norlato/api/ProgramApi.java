package com.norlato.api;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.program.Program;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.exception.NotFoundException;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;

import java.util.Collections;
import java.util.List;

/**
 * Lists all programs, reads the user's programs and enrolls the user in a program.
 */
public class ProgramApi
{

    private static class InstanceHolder
    {
        public static ProgramApi INSTANCE = new ProgramApi();
    }

    public static ProgramApi getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private final ApiRequester transport;

    protected ProgramApi()
    {
        this(new HttpApiTransport());
    }

    protected ProgramApi( ApiRequester transport )
    {
        this.transport = transport == null ? new HttpApiTransport() : transport;
    }

    /**
     * Provides the list all existing programs.
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @return	List all existing programs
     * @throws NorlaToApiException         in case of API error (non-2xx HTTP response).
     * @throws NetworkUnreachableException if network is down
     */
    public final List<Program> getPrograms( LoginResponse credentials, String distinctId ) throws NorlaToApiException, NetworkUnreachableException
    {
        ApiPreconditions.checkSession( credentials );

        RequestParams params = new RequestParams();
        // The path holds no user id; the credentials travel only in the Authorization header.
        params.path = "/programs";
        params.credentials = credentials;
        params.distinctId = distinctId;

        return transport.getList( params, Program.class );
    }

    /**
     * Provides the list of user's programs.
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @return List of user's programs or null if not found
     * @throws NorlaToApiException         in case of API error (non-2xx HTTP response).
     * @throws NetworkUnreachableException if network is down
     */
    public final List<UserProgram> getUserPrograms( LoginResponse credentials, String distinctId ) throws NorlaToApiException, NetworkUnreachableException
    {
        ApiPreconditions.checkSession( credentials );

        RequestParams params = new RequestParams();
        params.path = String.format( "users/%s/programs", credentials.getUserId() );
        params.credentials = credentials;
        params.distinctId = distinctId;

        // A 404 yields null instead of an exception, and every other error still propagates.
        // Callers must handle null as well as an empty list.
        List<UserProgram> userPrograms = null;
        try
        {
            userPrograms = transport.getList( params, UserProgram.class );
        }
        catch ( NotFoundException ignored )
        {
        }

        return userPrograms;
    }

    /**
     * Return current program that assigned and not completed by user
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @return User's current program or null if there is no current.
     * @throws NorlaToApiException         in case of API error (non-2xx HTTP response).
     * @throws NetworkUnreachableException if network is down
     */
    public final UserProgram getActiveProgram( LoginResponse credentials, String distinctId ) throws NorlaToApiException, NetworkUnreachableException
    {
        // Returns the first program in list order that is current and not completed. Returns null
        // when there is none or when the user programs call got a 404.
        List<UserProgram> userPrograms = getUserPrograms( credentials, distinctId );
        if ( userPrograms != null )
        {
            for ( UserProgram p : userPrograms )
            {
                if ( p.isCurrent() && !p.isCompleted() )
                    return p;
            }
        }

        return null;
    }

    /**
     * Enroll user to a program
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @param programId	  Id of the program which assign to user
     * @return The enrolled user program.
     */
    public final UserProgram enrollProgram( LoginResponse credentials, String distinctId, String programId )
    {
        ApiPreconditions.checkSession( credentials );
        ApiPreconditions.checkNotEmpty( "Argument 'programId' cannot be empty", programId );

        RequestParams params = new RequestParams();
        params.path = String.format( "users/%s/programs", credentials.getUserId() );
        params.method = Request.Method.POST;
        params.credentials = credentials;
        params.distinctId = distinctId;
        // The body is the single pair program_id -> programId.
        params.body = RequestBody.create( Collections.singletonMap( "program_id", programId ) );

        // transport.get sends with params.method, here POST, and parses the reply as the enrolled
        // UserProgram. Errors still surface through get's @SneakyThrows, even though no throws
        // clause is declared.
        return transport.get( params, UserProgram.class );
    }

}
